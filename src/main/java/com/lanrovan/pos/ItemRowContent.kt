/*
 * Draws one menu row in a lazy list, taking the item at the given index. The row shows an optional
 * image, a veg marker, the name, a summary line and the price. A tap stores the row's item in the
 * caller-owned editingState, and this class does nothing more with that state.
 */
package com.lanrovan.pos

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class ItemRowContent(
    private val items: List<MenuItem>,
    private val st: Store,
    private val editingState: MutableState<MenuItem?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // items[index] throws if the index is out of range, so the list's item count must match
        // items.size.
        val row = items[index]

        // Tapping a row opens it in the editor, only for users allowed to edit the menu.
        WhiteCard(Modifier.clickable(enabled = st.canEditMenu) {
            editingState.value = row
        }) {
            androidx.compose.foundation.layout.Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // A blank image string skips both the picture and its spacer, so the row starts at
                // the veg dot.
                if (row.image.isNotBlank()) {
                    RemoteImage(row.image, Modifier.size(42.dp).clip(RoundedCornerShape(10.dp)))
                    Spacer(Modifier.width(10.dp))
                }
                VegDot(row.veg)
                Spacer(Modifier.width(10.dp))
                // weight(1f) gives this column all leftover width, which pushes the price and icon
                // to the right edge.
                Column(Modifier.weight(1f)) {
                    Text(row.name, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    // Empty parts are dropped before joining; for example, cat "Drinks", quantity
                    // 250, unit "ml", not hidden, in stock and untracked gives "Drinks · 250 ml".
                    Text(listOf(row.cat, "${row.quantity} ${row.unit}", if (row.hidden) "Hidden" else "", if (row.outOfStock) "Out of stock" else "", if (row.trackStock) "${fmtQty(row.stock)} in stock" else "").filter { t -> t.isNotEmpty() }.joinToString(" · "), color = muted, fontSize = 12.sp)
                }
                Text("₹${row.price}", fontSize = 14.sp, fontWeight = FontWeight.Black)
                // This uses the same canEditMenu check as the click, so the icon appears only when
                // tapping actually works.
                if (st.canEditMenu) { Spacer(Modifier.width(14.dp)); Icon(Icons.Outlined.Edit, null, tint = muted) }
            }
        }
    }
}
