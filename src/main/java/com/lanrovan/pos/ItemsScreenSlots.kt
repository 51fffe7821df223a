/*
 * Holds fixed composable lambdas for top bar, button and dialog slots; as top-level vals, each one
 * is built once and the same instance is passed wherever it is used.
 */
package com.lanrovan.pos

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

// ---- Slot lambdas for the top bar, buttons and dialogs ----

internal val backIcon: @Composable () -> Unit = { Icon(Icons.Outlined.ArrowBack, "Back") }

internal val newCategoryButtonText: @Composable () -> Unit = {
    Text("+ New category", color = red)
}

internal val newCategoryTitle: @Composable () -> Unit = {
    Text("New category", fontWeight = FontWeight.Black)
}

/**
 * The RowScope receiver matches slots whose content is a RowScope lambda, such as Material3 button
 * content, while receiver-less lambdas suit title, text or icon slots.
 */
internal val addButtonText: @Composable RowScope.() -> Unit = { Text("Add") }

internal val cancelNewCategoryText: @Composable RowScope.() -> Unit = { Text("Cancel", color = onBg) }

internal val deleteItemTitle: @Composable () -> Unit = { Text("Delete item?", fontWeight = FontWeight.Black) }

internal val deleteItemMessage: @Composable () -> Unit =
    { Text("Old bills keep this item's name. It will no longer appear on the menu.") }

internal val deleteButtonText: @Composable RowScope.() -> Unit = { Text("Delete") }

internal val cancelDeleteText: @Composable RowScope.() -> Unit = { Text("Cancel", color = onBg) }
