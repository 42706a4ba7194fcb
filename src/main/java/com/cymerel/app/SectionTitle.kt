/*
 * Header text for a lazy list section, drawn in the theme's primary color; the saved flag picks
 * one of two fixed labels.
 */
package com.cymerel.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class SectionTitle(private val saved: Boolean) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Text(
            text = if (saved) "常用设备" else "附近设备",
            style = MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.primary,
        )
    }
}
