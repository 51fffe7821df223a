package com.lanrovan.pos

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The cart as order lines; keys are "<itemId>|<variation>". */
private fun cartLines(st: Store, cs: CartState): List<Line> = cs.cart.entries.mapNotNull { (key, qty) ->
    val id = key.substringBefore("|").toIntOrNull(); val v = key.substringAfter("|")
    val m = st.items.firstOrNull { it.id == id } ?: return@mapNotNull null
    val price = m.variations.firstOrNull { it.name == v }?.price ?: m.price
    Line(m.id, if (v.isEmpty()) m.name else "${m.name} ($v)", price, qty, v)
}

@Composable
fun HomeScreen(st: Store, cart: CartState, onPrint: (Order, Order) -> Unit) {
    val cat = remember { mutableStateOf("All") }
    val pick = remember { mutableStateOf<MenuItem?>(null) }
    var codeOpen by remember { mutableStateOf(false) }
    // The discount as typed; once the cart's value is cleared, the field shows empty.
    var discText by remember { mutableStateOf(if (cart.discValue > 0) cart.discValue.toString().removeSuffix(".0") else "") }
    val cats = st.categories.toList()
    val menu = st.items.filter { !it.hidden && (cat.value == "All" || it.cat == cat.value) }
    val lines = cartLines(st, cart)
    // The order's own parts, shown under the menu.
    val tail = listOf<Any?>("note", "discount", "delivery").filter {
        it == "note" || (it == "discount" && st["discount_on"] == "true") || (it == "delivery" && st["delivery_on"] == "true")
    }

    fun place() {
        val table = cart.table
        if (lines.isEmpty()) { st.say("Add items to the order first."); return }
        if (table == null) { st.say("Choose a table first."); return }
        // An exclusive table's open order takes the new lines instead of a second order.
        val open = st.openOrderFor(table)
        st.placeOrder(table, lines, open?.id, cart.code, if (st["discount_on"] == "true") cart.discType else "none", cart.discValue, cart.delivery, cart.note) { order ->
            // The kitchen ticket holds only the lines just sent.
            onPrint(order, order.copy(lines = order.lines.takeLast(lines.size)))
            st.say(if (open != null) "Added to order #${order.no}." else "Order #${order.no} placed.")
            cart.clear()
        }
    }

    Column(Modifier.fillMaxSize().background(bg)) {
        TopBar(st["name"].ifBlank { "Home" }, Icons.Outlined.Home) {
            // Customer QR orders are pulled in by their code where the plan has QR ordering.
            if (st.qrOrdering) Text("Code", Modifier.clickable { codeOpen = true }.padding(6.dp), color = Color.White, fontWeight = FontWeight.SemiBold)
        }
        LazyRow(Modifier.fillMaxWidth().background(ink).padding(horizontal = 12.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            items(st.tables.size, contentType = HomeTablesItemContentType(NoContentType, st.tables)) { HomeTablesItem(st.tables, cart, st)(this, it) }
        }
        LazyRow(Modifier.padding(horizontal = 12.dp, vertical = 9.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            item { FilterChip("All", cat.value == "All", remember(cat) { SelectCategoryAction("All", cat) }) }
            items(cats.size, contentType = HomeCategoriesItemContentType(HomeCategoriesItemNoType, cats)) { HomeCategoriesItem(cats, cat)(this, it) }
        }
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            if (menu.isEmpty()) item { Text("No items on the menu yet.", color = muted, fontSize = 12.sp) }
            items(menu.size, key = { menu[it].id }, contentType = { null }) { HomeScreenItemContent(menu, cart.cart, st, pick)(this, it) }
            items(tail.size, key = { tail[it]!! }, contentType = HomeTailItemContentType(HomeTailItemNoType, tail)) { i ->
                when (tail[i]) {
                    "note" -> AppField(cart.note, { cart.note = it }, "Note for the kitchen")
                    "discount" -> Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        listOf("none" to "No discount", "percent" to "% off", "fixed" to "₹ off").forEach { (t, label) ->
                            FilterChip(label, cart.discType == t) { cart.discType = t; if (t == "none") cart.discValue = 0.0 }
                        }
                        if (cart.discType != "none") AppField(discText.takeIf { (it.toDoubleOrNull() ?: 0.0) == cart.discValue } ?: "",
                            { v -> discText = v.filter { c -> c.isDigit() || c == '.' }; cart.discValue = discText.toDoubleOrNull() ?: 0.0 }, "Discount", keyboardType = KeyboardType.Decimal)
                    }
                    else -> Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Delivery (₹${st["delivery_charge"]})", Modifier.weight(1f), fontSize = 14.sp)
                        Switch(cart.delivery, { cart.delivery = it }, colors = SwitchDefaults.colors(checkedTrackColor = green))
                    }
                }
            }
        }
        // Cart bar: count, amount, table and the place button.
        Row(Modifier.fillMaxWidth().background(cardBg).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("${lines.sumOf { it.qty }} items · ₹${lines.sumOf { it.price * it.qty }}", fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text(cart.table?.let { t -> if (st.openOrderFor(t) != null) "$t · adds to open order" else t } ?: "No table chosen", color = muted, fontSize = 12.sp)
            }
            Spacer(Modifier.width(10.dp))
            Text("Place order", Modifier.background(red, RoundedCornerShape(10.dp)).clickable { place() }.padding(horizontal = 16.dp, vertical = 10.dp),
                color = Color.White, fontWeight = FontWeight.Bold)
        }
    }

    // Variation picker: one stepper per variation.
    pick.value?.let { m ->
        AlertDialog(
            onDismissRequest = { pick.value = null },
            title = { Text(m.name, fontSize = 17.sp, fontWeight = FontWeight.SemiBold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    val inCart = cart.cart.entries.filter { it.key.startsWith("${m.id}|") }.sumOf { it.value }
                    for (v in m.variations) Row(verticalAlignment = Alignment.CenterVertically) {
                        val key = "${m.id}|${v.name}"; val qty = cart.cart[key] ?: 0
                        Text("${v.name} · ₹${v.price}", Modifier.weight(1f), fontSize = 14.sp)
                        // The stock limit counts all the item's variations: once one more would pass it, the
                        // action is given that count and refuses with its message.
                        val onInc = IncrementCartAction(m, if (m.trackStock && inCart + 1 > m.stock) inCart else qty, cart.cart, key, st)
                        if (qty == 0) Text("ADD", Modifier.clickable(onClick = onInc).padding(horizontal = 12.dp, vertical = 4.dp), fontWeight = FontWeight.Bold, fontSize = 12.sp)
                        else QtyStepper(qty, DecrementCartAction(qty, cart.cart, key), onInc)
                    }
                }
            },
            confirmButton = { TextButton(onClick = { pick.value = null }) { Text("Done", color = onBg) } },
            shape = RoundedCornerShape(20.dp), containerColor = cardBg
        )
    }

    // Customer code: its lines, table and note fill the cart; placing it makes a QR order.
    if (codeOpen) {
        var code by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { codeOpen = false },
            title = { Text("Customer order code", fontSize = 17.sp, fontWeight = FontWeight.SemiBold) },
            text = { AppField(code, { code = it.uppercase().trim() }, "Code") },
            confirmButton = {
                TextButton(onClick = {
                    st.fetchCode(code) { co, err ->
                        if (co == null) { st.say(err ?: "That code is invalid or has expired."); return@fetchCode }
                        cart.clear()
                        co.lines.forEach { (id, v, q) -> cart.cart["$id|$v"] = q }
                        cart.table = co.table; cart.note = co.note; cart.code = code
                        codeOpen = false
                    }
                }) { Text("Fetch", color = onBg) }
            },
            dismissButton = { TextButton(onClick = { codeOpen = false }) { Text("Cancel", color = muted) } },
            shape = RoundedCornerShape(20.dp), containerColor = cardBg
        )
    }
}
