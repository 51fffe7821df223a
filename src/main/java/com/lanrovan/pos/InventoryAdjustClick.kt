/*
 * Click handler that puts its item into the shared adjust state.
 */
package com.lanrovan.pos

import androidx.compose.runtime.MutableState

internal class InventoryAdjustClick(private val item: MenuItem, private val adjust: MutableState<MenuItem?>) : () -> Unit {
    override fun invoke() {
        adjust.value = item
    }
}
