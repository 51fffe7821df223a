/*
 * Click handler that sets the shared filter state to its own chip value.
 */
package com.lanrovan.pos

import androidx.compose.runtime.MutableState

internal class InventoryFilterChipClick(
    private val value: String,
    private val filter: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        filter.value = value
    }
}
