/*
 * Compose screens for handling open orders held in a Store: a status-filtered list of live orders,
 * a discount dialog, a cancel confirmation, and a monospace receipt shown inside a full-screen
 * bill preview. OrdersScreen reads st.orders on every recomposition and keeps two nullable Order
 * state holders, discTarget and cancelTarget. It passes both holders into each order card, so
 * setting one from a card opens the matching dialog below the list, and setting it back to null
 * closes that dialog. ReceiptView turns the lines from st.receipt into text and images, and
 * BillPreview wraps it in a scrolling dialog with Close and Print buttons.
 */
package com.lanrovan.pos

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/* ======================= ORDERS ======================= */

@Composable
fun OrdersScreen(st: Store, onKot: (Order) -> Unit, onBill: (Order) -> Unit) {
    // Holds the selected chip label; "All" shows every live order, and any other value must match
    // Order.status exactly.
    var filter by remember { mutableStateOf("All") }
    // The MutableState object itself goes to each card so the card can set it, while confirmCancel
    // reads and writes the same state here; a non-null value shows the cancel AlertDialog.
    val cancelTarget = remember { mutableStateOf<Order?>(null) }
    var confirmCancel by cancelTarget
    // The same list drives the filter chips and is handed to every card, so adding a status here
    // changes both places.
    val statuses = listOf("Pending", "Preparing", "Ready", "Served")
    // Refresh the live order list every time this tab is opened
    LaunchedEffect(Unit) { st.refreshOrders() }
    // Works like cancelTarget: a card stores an order here to open DiscountDialog, and the
    // dialog's onClose sets it back to null.
    val discTarget = remember { mutableStateOf<Order?>(null) }
    var discounting by discTarget

    Column(Modifier.fillMaxSize().background(bg)) {
        TopBar("Live Orders", Icons.Outlined.ChatBubbleOutline) { }

        LazyRow(
            modifier = Modifier.background(cardBg).padding(horizontal = 12.dp, vertical = 9.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // "All" is prepended to the statuses, and the chip whose label equals filter is drawn
            // with btnBg and onBtn.
            items(listOf("All") + statuses) { t ->
                val selected = filter == t
                Box(
                    Modifier.clip(RoundedCornerShape(8.dp))
                        .background(if (selected) btnBg else pillBg)
                        .clickable { filter = t }
                        .padding(horizontal = 12.dp, vertical = 6.dp)
                ) { Text(t, color = if (selected) onBtn else subText, fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
            }
        }
        HorizontalDivider(color = hairline)

        // Orders whose status is "Completed" or "Cancelled" never appear, so a cancelled order
        // drops off the list once st.orders reflects the change.
        val live = st.orders.filter { it.status != "Completed" && it.status != "Cancelled" }
        // Reversing puts the last entry of st.orders first; with #1, #2 and #3 all Pending and
        // filter "Pending", the cards read #3, #2, #1.
        val list = live.filter { filter == "All" || it.status == filter }.reversed()

        // The empty message sits above the LazyColumn instead of replacing it; the column simply
        // renders no items.
        if (list.isEmpty()) {
            Text("No live orders", Modifier.padding(24.dp), color = muted, fontSize = 12.sp)
        }
        LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Keying by order number keeps each card's state with its order when the list shifts;
            // LazyColumn rejects duplicate keys, so order numbers must be unique among the shown
            // orders.
            items(list, key = { it.no }) { o ->
                WhiteCard { OrdersWhiteCardContent(o, statuses, st, discTarget, cancelTarget, onKot, onBill)(this) }
            }
        }
    }

    // Discount dialog
    discounting?.let { o ->
        DiscountDialog(st, o) { discounting = null }
    }
    // Cancel confirm
    confirmCancel?.let { o ->
        AlertDialog(
            onDismissRequest = { confirmCancel = null },
            title = { Text("Cancel order #${o.no}?", fontSize = 17.sp, fontWeight = FontWeight.SemiBold) },
            text = { Text("This order will be cancelled.", fontSize = 13.sp, color = muted) },
            confirmButton = {
                Button(onClick = { st.cancelOrder(o.no); confirmCancel = null },
                    colors = ButtonDefaults.buttonColors(containerColor = red)) { Text("Cancel Order") }
            },
            dismissButton = { TextButton(onClick = { confirmCancel = null }) { Text("Keep", color = brandBlue) } },
            shape = RoundedCornerShape(20.dp), containerColor = cardBg
        )
    }
}

/** Dialog to set or clear a percent or fixed discount on an order. */
@Composable
fun DiscountDialog(st: Store, o: Order, onClose: () -> Unit) {
    // Starts from the order's current discount type, defaulting to "percent" when it is "none";
    // because the dialog leaves composition on close, each reopening starts again from the order.
    var type by remember { mutableStateOf(if (o.discType == "none") "percent" else o.discType) }
    // An existing positive value is formatted with fmtQty; zero or less leaves the field empty.
    var input by remember { mutableStateOf(if (o.discValue > 0) fmtQty(o.discValue) else "") }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Discount \u00b7 order #${o.no}", fontSize = 17.sp, fontWeight = FontWeight.SemiBold) },
        text = {
            Column {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Switching chips keeps the typed text, so "10" entered as a percent is read
                    // as a rupee amount after choosing the fixed chip.
                    FilterChip("% off", type == "percent") { type = "percent" }
                    FilterChip("\u20b9 off", type == "fixed") { type = "fixed" }
                }
                AppField(input, { v -> input = v.filter { it.isDigit() || it == '.' } },
                    if (type == "percent") "Percent, e.g. 10" else "Amount in \u20b9",
                    modifier = Modifier.padding(top = 8.dp), keyboardType = KeyboardType.Decimal)
                // Shows the discount_pct setting as text; the Apply handler in this dialog does
                // not compare the entered value against it.
                Text("Maximum allowed: ${st.get("discount_pct")}% of the order.",
                    fontSize = 12.sp, color = muted, modifier = Modifier.padding(top = 6.dp))
            }
        },
        confirmButton = {
            Button(onClick = {
                val v = input.toDoubleOrNull()
                if (v == null || v <= 0) { st.say("Enter a discount amount."); return@Button }
                st.setOrderDiscount(o, type, v); onClose()
            }, colors = ButtonDefaults.buttonColors(containerColor = btnBg, contentColor = onBtn)) { Text("Apply") }
        },
        dismissButton = {
            Row {
                // Clear appears only when the order already has a discount and resets it by
                // passing type "none" with value 0.0.
                if (o.discType != "none") TextButton(onClick = {
                    st.setOrderDiscount(o, "none", 0.0); onClose()
                }) { Text("Clear", color = red) }
                // Closes without calling the store, leaving the order's discount unchanged.
                TextButton(onClick = onClose) { Text("Cancel", color = muted) }
            }
        },
        shape = RoundedCornerShape(20.dp), containerColor = cardBg
    )
}

/**
 * A compact colored button with a white icon and label; the caller's modifier comes first, so any
 * size or weight it sets applies outside the clip, background and click area.
 */
@Composable
fun SmallBtn(t: String, c: Color, icon: ImageVector, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Row(
        modifier.clip(RoundedCornerShape(9.dp)).background(c).clickable(onClick = onClick).padding(vertical = 8.dp),
        Arrangement.Center, verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon has no content description because the label text beside it carries the
        // meaning.
        Icon(icon, contentDescription = null, modifier = Modifier.size(13.dp), tint = Color.White)
        Spacer(Modifier.width(5.dp))
        Text(t, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Renders an order's receipt lines in monospace, with the payment QR
 * where the receipt marks it.
 */
@Composable
fun ReceiptView(st: Store, o: Order, modifier: Modifier = Modifier) {
    // The QR needs st.payReady and a print_qr setting other than "0"; any other value, including
    // an empty one, allows it.
    val showQr = st.payReady && st.get("print_qr") != "0"
    // The bitmap is rebuilt only when the order number, total, showQr or the upi setting changes;
    // it is generated at 400 and drawn at 140 dp.
    val qr = remember(o.no, o.total, showQr, st.get("upi")) {
        if (showQr) qrBitmap(st.upiLink(o), 400) else null
    }
    // A paper setting of "80" gives 9 sp text; every other value, including an unset one, gives 12
    // sp.
    val size = if (st.get("paper") == "80") 9 else 12
    Column(
        modifier.fillMaxWidth().background(Color.White).padding(vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The logo shows only when logo_url is not blank and print_logo is not "0".
        if (st.get("logo_url").isNotBlank() && st.get("print_logo") != "0")
            // Square logo with rounded corners.
            RemoteImage(st.get("logo_url"), Modifier.padding(bottom = 8.dp).size(70.dp).clip(RoundedCornerShape(10.dp)))
        Column {
            // Each returned line is either a "[[QR]]" marker, a line prefixed with "[[B]]", or
            // plain text printed as is.
            st.receipt(o, false, "\u20b9").forEach { line ->
                when {
                    // When qr is null the marker line renders nothing, so the receipt just closes
                    // up the gap.
                    line == "[[QR]]" -> qr?.let {
                        Image(it.asImageBitmap(), contentDescription = null,
                            modifier = Modifier.align(Alignment.CenterHorizontally).padding(vertical = 8.dp).size(140.dp))
                    }
                    // Bold line: full size, black, heavy, and stretched vertically.
                    line.startsWith("[[B]]") -> Text(
                        line.removePrefix("[[B]]"), color = Color.Black, fontSize = size.sp,
                        fontWeight = FontWeight.ExtraBold, fontFamily = FontFamily.Monospace,
                        modifier = Modifier.padding(vertical = 5.dp).graphicsLayer { scaleY = 1.4f })
                    else -> Text(line, color = Color.Black, fontSize = size.sp, fontFamily = FontFamily.Monospace)
                }
            }
        }
    }
}

/** Full-screen preview of an order's bill with Close and Print actions. */
@Composable
fun BillPreview(st: Store, o: Order, onClose: () -> Unit, onPrint: () -> Unit) {
    // Turning off the platform default width lets the column fill the whole screen, and the status
    // and navigation bar padding keeps its content clear of the system bars.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            Modifier.fillMaxSize().background(cardBg).statusBarsPadding().navigationBarsPadding().padding(16.dp)
        ) {
            Text("Bill Preview", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            // weight(1f) gives the receipt all height left after the title and buttons, and
            // verticalScroll lets long receipts scroll inside that box.
            Box(Modifier.weight(1f).padding(vertical = 12.dp).clip(RoundedCornerShape(14.dp))
                .border(1.dp, hairline, RoundedCornerShape(14.dp)).background(Color.White)
                .verticalScroll(rememberScrollState())
            ) { ReceiptView(st, o) }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Close and Print split the row 1 to 1.3 after the 10 dp gap, so Print takes about
                // 56.5 percent of the remaining width.
                Button(onClose, Modifier.weight(1f).height(46.dp), shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = bg, contentColor = subText)) { Text("Close") }
                Button(onPrint, Modifier.weight(1.3f).height(46.dp), shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = btnBg, contentColor = onBtn)) {
                    // The tint follows the button's content color, onBtn, so the icon matches the
                    // "Print Bill" label.
                    Icon(Icons.Filled.Print, contentDescription = null, modifier = Modifier.size(16.dp),
                        tint = LocalContentColor.current)
                    Spacer(Modifier.width(6.dp)); Text("Print Bill", fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}
