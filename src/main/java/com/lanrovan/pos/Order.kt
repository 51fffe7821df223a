package com.lanrovan.pos

/**
 * One order as the server holds it. sgst and cgst are percent rates; service, discount and
 * deliveryCharge are rupee amounts. total is GST-inclusive.
 */
data class Order(val no: Int, val table: String, val ts: Long, val lines: List<Line>, val status: String, val id: Long,
                 val service: Int = 0, val discount: Int = 0, val sgst: Double = 0.0, val cgst: Double = 0.0,
                 val note: String = "", val source: Boolean = false, val discType: String = "none",
                 val discValue: Double = 0.0, val deliveryCharge: Int = 0) {
    val time get() = ts
    val qr get() = source
    val disc get() = discount
    val svc get() = service
    val delivery get() = deliveryCharge
    val total get() = lines.sumOf { it.price * it.qty } - discount + service + deliveryCharge
}
