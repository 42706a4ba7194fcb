/*
 * Runs the open-and-check step on the IO dispatcher and waits at most 6.5 seconds for its GUID,
 * returning null on timeout.
 */
package com.cymerel.app

import com.cymerel.app.core.SmbEngine
import com.cymerel.app.core.Target
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun fetchAnonymousGuid(
    scope: CoroutineScope,
    model: MainViewModel,
    target: Target,
    current: AtomicReference<SmbEngine.Link>
): String? {
    val deferred = scope.async(Dispatchers.IO) { openAndCheckGuid(this, model, target, current) }
    try {
        return withTimeoutOrNull(6_500L) { awaitGuid(deferred) }
    } finally {
        // NonCancellable lets the stored link close even after a timeout or cancellation.
        withContext(NonCancellable + Dispatchers.IO) { closeCurrentLink(current) }
        // Cancelling afterwards stops the lookup if it is still running.
        deferred.cancel()
    }
}
