/*
 * Maps a lazy-list index to the caller's contentType for the table at that index.
 */
package com.lanrovan.pos

class HomeTablesItemContentType(private val contentType: (String) -> Any?, private val items: List<String>) : (Int) -> Any? {
override fun invoke(i: Int): Any? = contentType(items[i])
}
