package com.cymerel.app

import com.cymerel.app.core.Credentials
import com.cymerel.app.core.Target

class AuthenticateAction(
    private val viewModel: MainViewModel,
) : (Target, Credentials, Boolean) -> Unit {
    /**
     * Forwards all three arguments unchanged; authenticate alone decides what remember means.
     */
    override fun invoke(target: Target, credentials: Credentials, remember: Boolean) {
        viewModel.authenticate(target, credentials, remember)
    }
}
