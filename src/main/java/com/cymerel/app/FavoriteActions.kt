/*
 * Renders a favorite's overflow button and its dropdown, both driven by one shared Boolean state:
 * the button sets it true, and dismissing the menu or clicking either menu item sets it false.
 */
package com.cymerel.app

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import com.cymerel.app.core.Favorite

internal class FavoriteActions(
    private val menu: MutableState<Boolean>,
    private val favorite: Favorite,
    private val removeFavorite: (Favorite) -> Unit,
    private val relink: MutableState<Favorite?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading through the delegate subscribes this composition to the flag, so each toggle
        // recomposes and shows or hides the menu.
        val menuOpen by menu
        Box {
            IconButton(onClick = OpenMenuAction(menu)) {
                FavoriteMoreIcon(favorite)()
            }
            DropdownMenu(
                expanded = menuOpen,
                onDismissRequest = CloseMenuAction(menu)
            ) {
                FavoriteMenuItems(favorite, removeFavorite, menu, relink)(this)
            }
        }
    }
}
