package com.lanrovan.pos

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** One shared light/dark switch for the whole app. */
object AppTheme { var dark by mutableStateOf(false) }
