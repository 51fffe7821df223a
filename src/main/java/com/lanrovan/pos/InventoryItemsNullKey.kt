package com.lanrovan.pos

/** Default key for the inventory list: no key for any item. */
object InventoryItemsNullKey : (Any?) -> Nothing? { override fun invoke(o: Any?): Nothing? = null }
