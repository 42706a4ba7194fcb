/*
 * Shows the advanced-options toggle label, switching text from the shared Boolean each time it
 * recomposes.
 */
package com.cymerel.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RowScope.AdvancedOptionsLabel(advanced: MutableState<Boolean>) = Text(if (advanced.value) "收起选项" else "更多选项")
