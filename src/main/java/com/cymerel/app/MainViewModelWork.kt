/*
 * Runs a suspend block for the view model, turning failures into a message and diagnostic code on
 * the state, and clearing busy afterwards.
 */
package com.cymerel.app

import com.cymerel.app.core.diagnosticCode
import com.cymerel.app.core.friendlyError
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal class MainViewModelWork(
    private val block: suspend () -> Unit,
    private val model: MainViewModel,
    private val version: Int,
) {
    suspend fun run() {
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            model.state.update {
                it.copy(message = friendlyError(e), diagnostic = diagnosticCode(e))
            }
        } finally {
            resetIfCurrent()
        }
    }

    // 只有仍属于最新一代的任务才清除加载状态。
    private fun resetIfCurrent() {
        if (version == model.generation) model.state.update { it.copy(busy = false) }
    }
}
