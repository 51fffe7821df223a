package com.lanrovan.pos
import androidx.compose.runtime.Composable
@Composable fun HomeScreen(st: Store, cart: CartState, onPrint: (Order, Order) -> Unit) {}
@Composable fun ItemsScreen(st: Store) {}
@Composable fun InventoryScreen(st: Store) {}
@Composable fun StatsScreen(st: Store) {}
@Composable fun SetupScreen(st: Store, onSignOut: () -> Unit) {}
fun statsRangeValue(s: androidx.compose.runtime.MutableState<String>) = s.value
fun setStatsRange(s: androidx.compose.runtime.MutableState<String>, v: String) { s.value = v }
fun itemEditorSave(ctx: android.content.Context, vars: androidx.compose.runtime.snapshots.SnapshotStateList<Variation>, store: Store, item: MenuItem, isNew: Boolean, onClose: () -> Unit, vararg x: Any) {}
