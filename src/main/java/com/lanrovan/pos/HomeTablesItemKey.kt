/*
 * Maps a lazy-list index to the caller's key for the table at that index.
 */
package com.lanrovan.pos

class HomeTablesItemKey(private val key: (String) -> Any?, private val items: List<String>) : (Int) -> Any? {
override fun invoke(i: Int): Any? = key(items[i])
}
