/*
 * Draws the range chip at index i, shown as selected when rangeState holds its label.
 */
package com.lanrovan.pos

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Renders one range chip.
 */
class StatsItemContent(private val items: List<String>, private val rangeState: androidx.compose.runtime.MutableState<String>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val r = items[i]
        val selected = rangeState.value == r
        // Keying remember on r keeps one click handler per label across recompositions.
        val onSelect = remember(r) { StatsRangeSelect(r, rangeState) }
        FilterChip(r, selected, onSelect)
    }
}
