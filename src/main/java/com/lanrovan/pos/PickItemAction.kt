/*
 * Callback that stores its menu item into the shared pick state when invoked.
 */
package com.lanrovan.pos

import androidx.compose.runtime.MutableState

internal class PickItemAction(
    private val item: MenuItem,
    private val pick: MutableState<MenuItem?>
) : () -> Unit {
    override fun invoke() {
        pick.value = item
    }
}
