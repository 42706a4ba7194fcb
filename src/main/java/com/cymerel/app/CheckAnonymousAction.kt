/*
 * Hands a nullable target on to the view model's anonymous check when invoked.
 */
package com.cymerel.app

import com.cymerel.app.core.Target

class CheckAnonymousAction(
    private val viewModel: MainViewModel,
) : (Target?) -> Unit {
    override fun invoke(target: Target?) {
        viewModel.checkAnonymous(target)
    }
}
