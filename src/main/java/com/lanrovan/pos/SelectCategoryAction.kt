/*
 * Callback that writes its string into the shared category state when invoked.
 */
package com.lanrovan.pos

import androidx.compose.runtime.MutableState

internal class SelectCategoryAction(
    private val item: String,
    private val category: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        category.value = item
    }
}
