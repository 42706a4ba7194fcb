/*
 * Single-line subtitle, cut off with an ellipsis, that shows where a favorite points: its device,
 * its share and an optional path.
 */
package com.cymerel.app

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import com.cymerel.app.core.Favorite

internal class FavoriteSubtitle(private val favorite: Favorite) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = buildString {
                append(favorite.deviceName)
                append(" · ")
                append(favorite.share)
                // An empty path shows only device and share, such as "nas · media"; the path "a\b"
                // gives "nas · media/a/b", with backslashes turned into forward slashes.
                if (favorite.path.isNotEmpty()) {
                    append('/')
                    append(favorite.path.replace('\\', '/'))
                }
            },
            style = MaterialTheme.typography.bodySmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
