/*
 * Wraps the view model's refresh call as a plain no-argument callback.
 */
package com.cymerel.app

internal class RefreshAction(
    private val viewModel: MainViewModel,
) : Function0<Unit> {
    override operator fun invoke() = viewModel.refresh()
}
