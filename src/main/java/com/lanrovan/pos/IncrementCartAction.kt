package com.lanrovan.pos

import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class IncrementCartAction(
    private val item: MenuItem,
    private val quantity: Int,
    private val cart: SnapshotStateMap<String, Int>,
    private val key: String,
    private val store: Store
) : () -> Unit {
    override fun invoke() {
        // Stock limit applies only when tracked; when one more would pass the stock, adding is refused.
        if (item.trackStock && quantity + 1 > item.stock) {
            // Tells the user the limit and leaves the cart unchanged.
            store.say("Only ${fmtQty(item.stock)} in stock."); return
        }
        cart[key] = quantity + 1
    }
}
