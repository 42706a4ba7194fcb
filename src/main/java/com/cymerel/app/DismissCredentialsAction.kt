/*
 * Forwards each invocation to the view model's dismissCredentials, passing no arguments.
 */
package com.cymerel.app

class DismissCredentialsAction(
    private val viewModel: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissCredentials()
    }
}
