/*
 * Menu callback that closes the dropdown first and then passes its favorite to the supplied
 * removal function.
 */
package com.cymerel.app

import androidx.compose.runtime.MutableState
import com.cymerel.app.core.Favorite

internal class RemoveFavoriteMenuAction(
    private val removeFavorite: (Favorite) -> Unit,
    private val favorite: Favorite,
    private val menu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menu.value = false
        removeFavorite(favorite)
    }
}
