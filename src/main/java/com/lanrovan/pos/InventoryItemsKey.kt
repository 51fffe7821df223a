package com.lanrovan.pos

/**
 * Maps a list index to the key of the string at that index; the index must be in range.
 */
private class InventoryItemsKey(private val key: (String) -> Any, private val items: List<String>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
