package com.lanrovan.pos

/**
 * Click handler that lowers this item's stock by one unit.
 */
private class InventoryDecrementClick(private val store: Store, private val item: MenuItem) : () -> Unit {
    override fun invoke() = adjustStock(store, item, -1.0, null)
}
