/*
 * Renders one order's card body inside a caller-supplied ColumnScope, reading fields from the
 * immutable Order and sending every change outward. Status picks and the Complete action write to
 * the Store, keyed by order number and order id. Discount and cancel taps only place the order
 * into the shared MutableState targets the caller passed in. KOT and Bill are handed back to the
 * caller through the onKot and onBill callbacks. The card never edits the Order it shows, so new
 * values appear only when a new Order is passed in.
 */
package com.lanrovan.pos

import android.annotation.SuppressLint
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Assignment
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Print
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLocale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date

/** White details card for one order in the orders list: number, table and QR tag,
    time, status menu, items, note, totals, discount / cancel links and the
    KOT, Bill and Complete actions. */
internal class OrdersWhiteCardContent(
    private val order: Order,
    private val statuses: List<String>,
    private val store: Store,
    private val discTargetState: MutableState<Order?>,
    private val cancelTargetState: MutableState<Order?>,
    private val onKot: (Order) -> Unit,
    private val onBill: (Order) -> Unit,
) {  // content of the card's Column, called with its ColumnScope
    @SuppressLint("SimpleDateFormat")
    @Composable operator fun invoke(whiteCard: ColumnScope) {
        // Makes the card's ColumnScope the receiver, so this content is laid out as children of
        // the caller's Column.
        with(whiteCard) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Weight 1f gives this column all width left over, pushing the status pill to the
                // right edge.
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("#${order.no} · ${order.table}", fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                        if (order.qr) Text("QR", color = Color.White, fontSize = 9.sp, fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(start = 6.dp).clip(RoundedCornerShape(4.dp)).background(green).padding(horizontal = 5.dp, vertical = 1.dp))
                    }
                    // Date(order.time) treats the value as epoch milliseconds, and "hh:mm a" gives
                    // a 12-hour clock, so 13:05 shows as 01:05 PM with a locale-dependent AM/PM
                    // marker; a new formatter is built on each recomposition.
                    Text(SimpleDateFormat("hh:mm a", LocalLocale.current.platformLocale).format(Date(order.time)),
                        color = muted, fontSize = 12.sp)
                }
                // Whether the status menu is open.
                val showMenu = remember { mutableStateOf(false) }
                Box {
                    // Reading the state here makes the Box recompose when it flips, and the click
                    // toggles from this captured value.
                    val expanded = showMenu.value
                    Text(
                        "${order.status} ⌄", color = Color(0xFF7A5C00), fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.clip(RoundedCornerShape(50)).background(Color(0xFFFFF3B0))
                            .clickable { showMenu.value = !expanded }.padding(horizontal = 10.dp, vertical = 4.dp),
                    )
                    // The dismiss callback closes the menu when the user taps outside it, without
                    // changing the status.
                    DropdownMenu(expanded, { showMenu.value = false }) {
                        for (s in statuses) DropdownMenuItem({ Text(s) }, {
                            // The menu closes before the store write, and the pill keeps its old
                            // text until an Order with the new status arrives.
                            showMenu.value = false; store.setStatus(order.no, s)
                        })
                    }
                }
            }
            // Quantities above 1 get a multiplier, so Tea ×2 and Samosa ×1 render as "Tea ×2,
            // Samosa".
            Text(order.lines.joinToString(", ") { ln -> "${ln.name}${if (ln.qty > 1) " ×${ln.qty}" else ""}" },
                color = subText, fontSize = 12.sp, modifier = Modifier.padding(top = 10.dp))
            // A note that is empty or only whitespace hides the line.
            if (order.note.isNotBlank()) Text("Note: ${order.note}", color = muted, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
            HorizontalDivider(Modifier.padding(top = 10.dp), color = hairline)
            Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("₹${order.total}", fontWeight = FontWeight.Bold, fontSize = 16.sp)
                    // listOfNotNull drops zero parts, so disc 20 with delivery 0 gives "Discount
                    // -₹20", both set gives "Discount -₹20 · Delivery ₹30", and neither gives an
                    // empty string.
                    val summary = listOfNotNull(
                        if (order.disc > 0) "Discount -₹${order.disc}" else null,
                        if (order.delivery > 0) "Delivery ₹${order.delivery}" else null,
                    ).joinToString(" · ")
                    if (summary.isNotEmpty()) Text(summary, color = muted, fontSize = 11.sp)
                }
                // "Discount" (when enabled in the store) opens the discount dialog;
                // "Cancel order" is always offered.
                if (store["discount_on"] == "true") {
                    // Shown only when the store entry equals exactly "true"; any other value or a
                    // missing entry hides it. Tapping only sets discTargetState to this order.
                    Text(
                        "Discount", color = subText, fontSize = 12.sp, fontWeight = FontWeight.Medium,
                        modifier = Modifier.clickable { discTargetState.value = order }.padding(6.dp),
                    )
                }
                // Tapping only stores this order in cancelTargetState; the card itself cancels
                // nothing.
                Text(
                    "Cancel order", color = red, fontSize = 12.sp, fontWeight = FontWeight.Medium,
                    modifier = Modifier.clickable { cancelTargetState.value = order }.padding(6.dp),
                )
            }
            // The weights 1, 1 and 1.2 make Complete take 1.2/3.2 (37.5%) of the width left after
            // spacing, and each other button 31.25%.
            Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Both buttons pass the order to the caller's callbacks with no store change.
                SmallBtn("KOT", ink, Icons.Outlined.Assignment, Modifier.weight(1f)) { onKot(order) }
                SmallBtn("Bill", red, Icons.Outlined.Print, Modifier.weight(1f)) { onBill(order) }
                // Two separate writes, status "Served" by order.no and payment "Paid" by order.id,
                // with nothing tying them together if one fails.
                SmallBtn("Complete", green, Icons.Outlined.Check, Modifier.weight(1.2f)) {
                    store.setStatus(order.no, "Served"); store.updateOrderPaymentStatus(order.id, "Paid")
                }
            }
        }
        }  // with(whiteCard)
    }
}
