/*
 * Content-type function that returns null for any argument it is passed.
 */
package com.lanrovan.pos

internal object InventoryItemsNoContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?) = null
}
