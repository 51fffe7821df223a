/*
 * Holds the order being built as Compose state: a map from string key to quantity, plus table,
 * code, note, discount and delivery, so readers recompose on change.
 */
package com.lanrovan.pos

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Mutable cart + order context. */
class CartState {
    val cart = mutableStateMapOf<String, Int>()
    var table by mutableStateOf<String?>(null)
    var code by mutableStateOf<String?>(null)
    var note by mutableStateOf("")
    var discType by mutableStateOf("none")
    var discValue by mutableStateOf(0.0)
    var delivery by mutableStateOf(false)
    /**
     * Resets every field to its declared initial value.
     */
    fun clear() {
        cart.clear(); table = null; code = null; note = ""
        discType = "none"; discValue = 0.0; delivery = false
    }
}
