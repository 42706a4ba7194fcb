/*
 * Binds one favorite to an open callback so it can serve as a no-argument handler.
 */
package com.cymerel.app

import com.cymerel.app.core.Favorite

internal class OpenFavoriteAction(
    private val openFavorite: (Favorite) -> Unit,
    private val favorite: Favorite,
) : () -> Unit {
    override fun invoke() {
        openFavorite(favorite)
    }
}
