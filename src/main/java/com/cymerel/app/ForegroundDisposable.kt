/*
 * Effect cleanup: on disposal, detaches the lifecycle observer and then tells the model the screen
 * is no longer in the foreground.
 */
package com.cymerel.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class ForegroundDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val model: MainViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        model.foreground(false)
    }
}
