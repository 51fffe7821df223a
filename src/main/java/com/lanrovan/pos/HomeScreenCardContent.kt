/*
 * Draws one menu item's row inside a card: an optional image, a VegDot, the name with a second
 * line, and a right-hand price column that ends in an action control. The instance is built with
 * the item, store, badge count, shared cart map and pick state, then called as a composable
 * through invoke. The action control depends on state: "Out of stock" when soldOut(item) is true,
 * an ADD button wired to PickItemAction for items with variations, and otherwise the cart quantity
 * under the key "id|". For that last case a zero quantity shows ADD with AddToCartAction, and any
 * other quantity shows a QtyStepper. Each click handler is remembered, keyed on the values it
 * captures.
 */
package com.lanrovan.pos

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * inCart is only used for the badge on the variation button, while cart is the shared map read and
 * handed to the cart actions for items without variations.
 */
internal class HomeScreenCardContent(
    private val item: MenuItem,
    private val store: Store,
    private val inCart: Int,
    private val cart: SnapshotStateMap<String, Int>,
    private val pick: MutableState<MenuItem?>
) {
    /**
     * The operator lets a built instance be called like a composable function, e.g.
     * content(scope).
     */
    @Composable
    operator fun invoke(
        cardScope: ColumnScope
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The image and its trailing spacer appear only together, so with a blank image the
            // VegDot starts the row.
            if (item.image.isNotBlank()) {
                RemoteImage(
                    item.image,
                    Modifier
                        .size(46.dp)
                        .clip(RoundedCornerShape(9.dp))
                )
                Spacer(
                    Modifier.width(10.dp)
                )
            }
            VegDot(item.veg)
            Spacer(
                Modifier.width(10.dp)
            )
            // weight(1f) gives the name column all remaining width, which pushes the price column
            // to the right edge.
            Column(
                modifier = Modifier.weight(1.0f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = item.name,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1
                )
                // With stock tracked, not sold out, stock 3 and lowStock 5, the warning line built
                // from fmtQty(3) replaces the description line.
                if (item.trackStock && !soldOut(item) && item.stock <= item.lowStock) {
                    Text(
                        text = "Only " + fmtQty(item.stock) + " left",
                        color = Color(0xFFF59E0B),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium
                    )
                } else {
                    // With 4 variations this reads "4 variations"; without variations it shows
                    // desc on one line.
                    Text(
                        text = if (item.variations.isNotEmpty()) "" + item.variations.size + " variations" else item.desc,
                        color = muted,
                        fontSize = 12.sp,
                        maxLines = 1
                    )
                }
            }
            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.End
            ) {
                // minOf runs only when variations is non-empty, so it cannot throw here; prices
                // 120 and 90 give "from ₹90".
                val text = if (item.variations.isNotEmpty()) "from ₹" + item.variations.minOf { it.price } else "₹" + item.price
                Text(
                    text = text,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
                // The GST note is a label only; the shown price is not changed by gstOn.
                if (store.gstOn) {
                    Text(
                        text = "incl. GST",
                        color = muted,
                        fontSize = 10.sp
                    )
                }
                Spacer(
                    Modifier.height(5.dp)
                )
                // soldOut is checked first, so a sold-out item with variations shows "Out of
                // stock" rather than the picker button.
                if (soldOut(item)) {
                    Text(
                        text = "Out of stock",
                        color = red,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                } else if (item.variations.isNotEmpty()) {
                    // Items with variations open the picker by setting pick instead of writing
                    // to the cart. The badge count comes from inCart, not from the map.
                    val onAdd = remember(item) { PickItemAction(item, pick) }
                    // With inCart at 2 the button reads "ADD (2)"; at 0 it reads plain "ADD".
                    Text(
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .border(1.dp, onBg, RoundedCornerShape(8.dp))
                            .clickable(
                                onClick = onAdd
                            )
                            .padding(
                                horizontal = 16.dp,
                                vertical = 5.dp
                            ),
                        text = if (inCart > 0) "ADD ($inCart)" else "ADD",
                        fontWeight = FontWeight.Bold,
                        fontSize = 12.sp
                    )
                } else {
                    // Cart key of an item without a variation.
                    val key = "${item.id}|"
                    // A missing key counts as 0, and reading the snapshot map here makes this row
                    // recompose when that entry changes.
                    val qty = cart[key] ?: 0
                    if (qty == 0) {
                        val onAdd = remember(cart, key) { AddToCartAction(cart, key) }
                        Text(
                            modifier = Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .border(1.dp, onBg, RoundedCornerShape(8.dp))
                                .clickable(
                                    onClick = onAdd
                                )
                                .padding(
                                    horizontal = 20.dp,
                                    vertical = 5.dp
                                ),
                            text = "ADD",
                            fontWeight = FontWeight.Bold,
                            fontSize = 12.sp
                        )
                    } else {
                        // qty is a remember key, so each quantity change builds new actions that
                        // capture the current count instead of a stale one.
                        val onQtyDecrement = remember(qty, cart, key) { DecrementCartAction(qty, cart, key) }
                        val onQtyIncrement = remember(item, qty, cart, key, store) {
                            IncrementCartAction(
                                item,
                                qty,
                                cart,
                                key,
                                store
                            )
                        }
                        // The stepper gets the current count and both remembered handlers.
                        QtyStepper(
                            qty,
                            onQtyDecrement,
                            onQtyIncrement
                        )
                    }
                }
            }
        }
    }
}
