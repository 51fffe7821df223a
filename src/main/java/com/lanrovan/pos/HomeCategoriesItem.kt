/*
 * Renders the category chip at a lazy-list index; the chip is selected when the shared cat state
 * equals its label, and clicking it stores that label in cat.
 */
package com.lanrovan.pos

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class HomeCategoriesItem(private val items: List<String>, private val cat: MutableState<String>) {
@Composable
operator fun invoke(scope: LazyItemScope, index: Int) {
                    val c = items[index]
                    FilterChip(c, cat.value == c, { cat.value = c })
            }
}
