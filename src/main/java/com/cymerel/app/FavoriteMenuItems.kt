/*
 * Supplies the two dropdown entries for one favorite, relink and remove; each click handler first
 * closes the menu through the shared flag and then acts.
 */
package com.cymerel.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.cymerel.app.core.Favorite

internal class FavoriteMenuItems(
    private val favorite: Favorite,
    private val removeFavorite: (Favorite) -> Unit,
    private val menu: MutableState<Boolean>,
    private val relink: MutableState<Favorite?>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Relink only records the favorite in the relink state; whatever observes that state
        // carries out the relinking.
        DropdownMenuItem(
            text = relinkItemText,
            onClick = RelinkMenuAction(favorite, menu, relink)
        )
        DropdownMenuItem(
            text = removeItemText,
            onClick = RemoveFavoriteMenuAction(removeFavorite, favorite, menu)
        )
    }
}
