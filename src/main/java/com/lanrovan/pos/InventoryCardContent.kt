package com.lanrovan.pos

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.Text

/**
 * One inventory row: name, category with alert threshold, current stock, and a stepper for users
 * who can edit the menu.
 */
internal class InventoryCardContent(
    private val item: MenuItem,
    private val lowNow: Boolean,
    private val store: Store
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = item.name,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1
                )
                Text(
                    text = "${item.cat} \u00b7 alert below ${fmtQty(item.lowStock)}",
                    fontSize = 12.sp,
                    color = muted
                )
            }
            // Zero or negative stock shows "Out" in red and takes precedence over the low-stock
            // colour; lowNow only matters while stock is positive.
            Text(
                text = if (item.stock <= 0) "Out" else fmtQty(item.stock),
                modifier = Modifier.padding(horizontal = 10.dp),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                color = if (item.stock <= 0) red
                else if (lowNow) Color(0xFFF59E0B)
                else onBg
            )
            // The stepper is hidden entirely for users without menu edit rights, so they see stock
            // but cannot change it.
            if (store.canEditMenu) {
                // Remembered per store and item so the handlers are not rebuilt on every
                // recomposition.
                val onDec = remember(store, item) { InventoryDecrementClick(store, item) }
                val onInc = remember(store, item) { InventoryIncrementClick(store, item) }
                // The quantity argument is fixed at zero here; the stock itself is shown in the
                // Text above.
                QtyStepper(0, onDec, onInc, false)
            }
        }
    }
}
