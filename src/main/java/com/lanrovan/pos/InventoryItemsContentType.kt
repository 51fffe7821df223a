/*
 * Turns an item contentType function into an index-based one by looking up items[i].
 */
package com.lanrovan.pos

class InventoryItemsContentType(private val contentType: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any?{ override fun invoke(i: Int): Any? = contentType(items[i]) }
