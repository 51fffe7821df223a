/*
 * Turns a list index into its item's content type via the given function.
 */
package com.lanrovan.pos

class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
