/*
 * Click handler that writes its option into rangeState when invoked.
 */
package com.lanrovan.pos

internal class StatsRangeSelect(private val option: String, private val rangeState: androidx.compose.runtime.MutableState<String>) : () -> Unit{ override fun invoke() { rangeState.value = option } }
