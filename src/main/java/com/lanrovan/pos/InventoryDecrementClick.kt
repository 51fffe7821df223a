/*
 * Click handler that calls store.adjustStock with -1.0 and null for its item.
 */
package com.lanrovan.pos

internal class InventoryDecrementClick(private val store: Store, private val item: MenuItem) : () -> Unit {
    override fun invoke() = store.adjustStock(item, -1.0, null)
}
