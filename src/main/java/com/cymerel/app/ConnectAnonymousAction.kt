package com.cymerel.app

import com.cymerel.app.core.Target

class ConnectAnonymousAction(
    private val viewModel: MainViewModel,
) : (Target, Boolean) -> Unit {
    override fun invoke(target: Target, remember: Boolean) {
        // Forwards target and remember unchanged to viewModel.connectAnonymous, with no checks here.
        viewModel.connectAnonymous(target, remember)
    }
}
