/*
 * Overflow icon whose content description appends the favorite's title, so each row's button names
 * the favorite it controls.
 */
package com.cymerel.app

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.cymerel.app.core.Favorite

internal class FavoriteMoreIcon(private val favorite: Favorite) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(EzIcons.moreVert, "收藏选项 ${favorite.title}")
    }
}
