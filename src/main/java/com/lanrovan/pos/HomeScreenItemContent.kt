/*
 * Draws the menu item at index i as a white card and hands its summed cart quantity, the store,
 * the cart and the pick state to HomeScreenCardContent.
 */
package com.lanrovan.pos

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class HomeScreenItemContent(
    private val items: List<MenuItem>,
    private val cart: SnapshotStateMap<String, Int>,
    private val st: Store,
    private val pick: MutableState<MenuItem?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val m = items[i]
        // Cart keys are "<itemId>|..."; sum the quantities of every entry for this item
        val inCart =
            cart.entries.filter { it.key.startsWith("${m.id}|") }.sumOf { it.value }
        WhiteCard { HomeScreenCardContent(m, st, inCart, cart, pick)(this) }
    }
}
