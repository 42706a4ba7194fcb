/*
 * Renders one favorite as a list row whose title, subtitle, leading icon and trailing actions are
 * built by separate helper composables. Tapping the row opens the favorite, unless the screen
 * state is busy. The trailing actions receive this row's menu flag, the remove callback and the
 * shared relink state, so they can start a relink.
 */
package com.cymerel.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.cymerel.app.core.Favorite

internal class FavoriteListItem(
    private val items: List<Favorite>,
    private val state: ScreenState,
    private val openFavorite: (Favorite) -> Unit,
    private val removeFavorite: (Favorite) -> Unit,
    private val relink: MutableState<Favorite?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val favorite = items[i]
        // The menu flag starts closed and is remembered for this row, so its open state survives
        // recomposition of the item.
        val menuOpen = remember { mutableStateOf(false) }
        ListItem(
            headlineContent = { FavoriteTitle(favorite)() },
            supportingContent = { FavoriteSubtitle(favorite)() },
            leadingContent = { FavoriteLeading() },
            trailingContent = { FavoriteActions(menuOpen, favorite, removeFavorite, relink)() },
            modifier = Modifier
                .clickable(enabled = !state.busy, onClick = OpenFavoriteAction(openFavorite, favorite)),
        )
    }
}
