/*
 * Renders a favorite's title on a single line, cutting off any overflow with an ellipsis so long
 * titles never wrap.
 */
package com.cymerel.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import com.cymerel.app.core.Favorite

internal class FavoriteTitle(
    private val favorite: Favorite,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        Text(favorite.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
