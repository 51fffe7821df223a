/*
 * Wraps the item editor's save step as a no-argument function that can be handed around as a
 * callback. It holds the context, variation list, store, item, new-item flag, close callback and
 * the editor's field states, and on invoke passes them all, in constructor order, to
 * itemEditorSave.
 */
package com.lanrovan.pos

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class ItemEditorSaveAction(
    private val ctx: Context,
    private val vars: SnapshotStateList<Variation>,
    private val store: Store,
    private val item: MenuItem,
    private val isNew: Boolean,
    private val onClose: () -> Unit,
    private val priceState: MutableState<String>,
    private val catState: MutableState<String>,
    private val nameState: MutableState<String>,
    private val descState: MutableState<String>,
    private val vegState: MutableState<Boolean>,
    private val qtyState: MutableState<String>,
    private val unitState: MutableState<String>,
    private val hiddenState: MutableState<Boolean>,
    private val oosState: MutableState<Boolean>,
    private val imageState: MutableState<String>,
    private val trackState: MutableState<Boolean>,
    private val stockTxtState: MutableState<String>,
    private val lowTxtState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The fields are passed as MutableState holders rather than their values, so anything read
        // from them is the value at call time, not a copy taken when this object was built.
        itemEditorSave(ctx, vars, store, item, isNew, onClose, priceState, catState, nameState, descState, vegState, qtyState, unitState, hiddenState, oosState, imageState, trackState, stockTxtState, lowTxtState)
    }
}
