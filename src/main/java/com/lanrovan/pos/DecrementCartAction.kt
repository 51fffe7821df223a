/*
 * Callback lowering a cart entry by one from the quantity captured when built.
 */
package com.lanrovan.pos

import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class DecrementCartAction(
    private val quantity: Int,
    private val cart: SnapshotStateMap<String, Int>,
    private val key: String
) : () -> Unit {
    override fun invoke() {
        // Removes the entry rather than storing zero.
        if (quantity == 1) cart.remove(key)
        else cart[key] = quantity - 1
    }
}
