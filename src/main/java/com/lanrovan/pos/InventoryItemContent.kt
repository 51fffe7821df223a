/*
 * Draws inventory item i as a clickable white card that puts the item into adjust when tapped, and
 * passes the item, a low-stock flag and the store to InventoryCardContent.
 */
package com.lanrovan.pos

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/**
 * Renders one inventory row.
 */
class InventoryItemContent(private val items: List<MenuItem>, private val adjust: androidx.compose.runtime.MutableState<MenuItem?>, private val st: Store) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val m = items[i]
        // Equal counts as low, so stock 5 with lowStock 5 gives true.
        val low = m.stock <= m.lowStock
        val onClick = remember(m) { InventoryAdjustClick(m, adjust) }
        WhiteCard(Modifier.clickable(onClick = onClick)) { InventoryCardContent(m, low, st)(this) }
    }
}
