package com.lanrovan.pos

import androidx.compose.ui.graphics.vector.ImageVector

/** One bottom-bar tab. */
data class Tab(val label: String, val icon: ImageVector)
