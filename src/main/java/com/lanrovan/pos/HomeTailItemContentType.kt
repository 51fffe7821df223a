/*
 * Maps a lazy-list index to the caller's contentType for the untyped item at that index.
 */
package com.lanrovan.pos

class HomeTailItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
override fun invoke(i: Int): Any? = contentType(items[i])
}
