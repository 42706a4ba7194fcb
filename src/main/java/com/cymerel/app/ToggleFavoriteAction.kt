/*
 * Wraps the view model's toggleFavorite call as a no-argument callback.
 */
package com.cymerel.app

internal class ToggleFavoriteAction(
    private val viewModel: MainViewModel,
) : Function0<Unit> {
    override operator fun invoke() = viewModel.toggleFavorite()
}
