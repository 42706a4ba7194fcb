/*
 * Draws a filled star when starred is true and an outlined one otherwise, with a matching
 * accessibility description and the theme's primary tint.
 */
package com.cymerel.app

import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

internal class StarIconContent(
    private val starred: Boolean,
) {
    @Composable
    operator fun invoke() {
        Icon(
            if (starred) EzIcons.star else EzIcons.starOutline,
            if (starred) "取消收藏当前目录" else "收藏当前目录",
            tint = MaterialTheme.colorScheme.primary,
        )
    }
}
