package com.lanrovan.pos

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val stockFilters = listOf("All", "Low", "Out")

@Composable
fun InventoryScreen(st: Store) {
    val filter = remember { mutableStateOf("All") }
    val adjust = remember { mutableStateOf<MenuItem?>(null) }
    // Only items that track stock; "Low" counts stock at or under the alert threshold.
    val list = st.items.filter { it.trackStock }.filter {
        when (filter.value) { "Low" -> it.stock <= it.lowStock; "Out" -> it.stock <= 0; else -> true }
    }

    Column(Modifier.fillMaxSize().background(bg)) {
        TopBar("Stock", Icons.Outlined.Inventory2)
        LazyRow(Modifier.padding(horizontal = 12.dp, vertical = 9.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(stockFilters.size, contentType = InventoryItemsContentType(InventoryItemsNoContentType, stockFilters)) {
                InventoryFilterItemContent(stockFilters, filter)(this, it)
            }
        }
        if (list.isEmpty()) Text("No items here. Turn on Track stock in an item's editor.", Modifier.padding(24.dp), color = muted, fontSize = 12.sp)
        LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            items(list.size, key = { list[it].id }, contentType = InventoryItemsContentType(InventoryItemsNoContentType, list)) {
                InventoryItemContent(list, adjust, st)(this, it)
            }
        }
    }

    // Tapping a row sets an exact count.
    adjust.value?.let { m ->
        var input by remember(m) { mutableStateOf(fmtQty(m.stock)) }
        AlertDialog(
            onDismissRequest = { adjust.value = null },
            title = { Text("Set stock · ${m.name}", fontSize = 17.sp, fontWeight = FontWeight.SemiBold) },
            text = { AppField(input, { v -> input = v.filter { it.isDigit() || it == '.' } }, "Stock count", keyboardType = KeyboardType.Decimal) },
            confirmButton = {
                TextButton(onClick = {
                    val v = input.toDoubleOrNull()
                    if (v == null) { st.say("Enter a valid stock count."); return@TextButton }
                    st.adjustStock(m, null, v); adjust.value = null
                }) { Text("Save", color = onBg) }
            },
            dismissButton = { TextButton(onClick = { adjust.value = null }) { Text("Cancel", color = muted) } },
            shape = RoundedCornerShape(20.dp), containerColor = cardBg
        )
    }
}
