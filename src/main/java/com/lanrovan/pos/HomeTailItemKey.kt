/*
 * Maps a lazy-list index to the caller's key for the untyped item at that index.
 */
package com.lanrovan.pos

class HomeTailItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
override fun invoke(i: Int): Any? = key(items[i])
}
