/*
 * Compose disposal result that runs the given check with null when its effect is disposed.
 */
package com.cymerel.app

import androidx.compose.runtime.DisposableEffectResult

import com.cymerel.app.core.Target

class CheckAnonymousOnDispose(
    private val checkAnonymous: (Target?) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        checkAnonymous(null)
    }

}
