package com.lanrovan.pos

/** An order looked up by its code: table, note and its lines. */
class CodeOrder(val table: String, val note: String, val lines: List<Triple<Int, String, Int>>)
