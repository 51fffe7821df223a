package com.lanrovan.pos

/** A priced variant of a menu item, e.g. Half / Full. */
data class Variation(val name: String, val price: Int)
