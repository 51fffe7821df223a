/*
 * Turns an item key function into an index-based one by looking up items[i].
 */
package com.lanrovan.pos

class InventoryItemsKey(private val key: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any?{ override fun invoke(i: Int): Any? = key(items[i]) }
