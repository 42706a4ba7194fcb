/*
 * Waits 400 ms, then probes anonymous access. It records the GUID and target only if this run is
 * still current.
 */
package com.cymerel.app

import com.cymerel.app.core.SmbEngine
import com.cymerel.app.core.Target
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

internal suspend fun runAnonymousCheck(version: Int, model: MainViewModel, target: Target) {
    try {
        delay(400)
        val current = AtomicReference<SmbEngine.Link>()
        val guid = coroutineScope { fetchAnonymousGuid(this, model, target, current) }
        // A version that differs from anonymousGeneration marks this run as stale, so its result
        // is dropped.
        if (version == model.anonymousGeneration && guid != null) {
            model.anonymousGuid = guid
            model.state.update { it.copy(anonymousTarget = target) }
        }
    } catch (cancellation: CancellationException) {
        // Rethrown so that cancellation propagates; any other failure is silently ignored.
        throw cancellation
    } catch (e: Exception) {
    }
}
