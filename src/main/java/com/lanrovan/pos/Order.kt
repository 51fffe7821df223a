package com.lanrovan.pos

/**
 * One order as the server holds it. sgst and cgst are percent rates; svc (service charge), disc
 * (discount) and delivery (delivery charge) are rupee amounts; qr marks an order a customer placed
 * by QR. total is GST-inclusive.
 */
data class Order(val no: Int, val table: String, val time: Long, val lines: List<Line>, val status: String, val id: Long,
                 val svc: Int = 0, val disc: Int = 0, val sgst: Double = 0.0, val cgst: Double = 0.0,
                 val note: String = "", val qr: Boolean = false, val discType: String = "none",
                 val discValue: Double = 0.0, val delivery: Int = 0) {
    val total get() = lines.sumOf { it.price * it.qty } - disc + svc + delivery
}
