/*
 * Callback that puts its key into the shared cart map.
 */
package com.lanrovan.pos

import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class AddToCartAction(
    private val cart: SnapshotStateMap<String, Int>,
    private val key: String
) : () -> Unit {
    override fun invoke() {
        // Overwrites any existing quantity with one.
        cart[key] = 1
    }
}
