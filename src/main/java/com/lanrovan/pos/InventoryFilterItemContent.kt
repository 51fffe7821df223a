/*
 * Draws the filter chip at index i, shown as selected when its string equals the current filter,
 * and clicking it sets that filter.
 */
package com.lanrovan.pos

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class InventoryFilterItemContent(
    private val items: List<String>,
    private val filter: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val f = items[i]
        val on = filter.value == f
        // Keyed on f, so the handler is rebuilt only when the chip's value changes.
        val onClick = remember(f) { InventoryFilterChipClick(f, filter) }
        FilterChip(f, on, onClick)
    }
}
