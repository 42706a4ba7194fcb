package com.cymerel.app

/**
 * Wraps toggleFavorite as a no-argument callback for places that take a Function0.
 */
@Suppress("LongMethod")
internal class ToggleFavoriteAction(
    private val receiver: MainViewModel,
) : Function0<Unit> {
    @Suppress("LongMethod")
    override operator fun invoke() = receiver.toggleFavorite()
}
