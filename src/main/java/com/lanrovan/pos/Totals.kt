package com.lanrovan.pos

/** An order's total split into pre-tax subtotal and its GST parts. */
data class Totals(val sub: Double, val sgst: Double, val cgst: Double, val total: Double)
