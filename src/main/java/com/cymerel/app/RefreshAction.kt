package com.cymerel.app

/**
 * A no-argument callback that forwards to refresh on the given view model.
 */
@Suppress("LongMethod")
internal class RefreshAction(
    private val receiver: MainViewModel,
) : Function0<Unit> {
    @Suppress("LongMethod")
    override operator fun invoke() = receiver.refresh()
}
