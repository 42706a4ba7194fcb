/*
 * Opens a link with a two-second timeout and stores it so the caller can close it. Returns the
 * link's GUID only when anonymous access succeeds.
 */
package com.cymerel.app

import com.cymerel.app.core.SmbEngine
import com.cymerel.app.core.Target
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal suspend fun openAndCheckGuid(
    scope: CoroutineScope,
    model: MainViewModel,
    target: Target,
    current: AtomicReference<SmbEngine.Link>
): String? = model.app.engine.open(target, timeoutSeconds = 2L).use { link ->
    current.set(link)
    scope.ensureActive()
    // Throws IllegalStateException(GUID_CHANGED) unless no GUID is expected or it matches this
    // link's GUID.
    check(model.credentialExpectedGuid.isEmpty() || model.credentialExpectedGuid == link.guid) { "GUID_CHANGED" }
    if (model.app.engine.anonymousAccess(link, target)) link.guid else null
}
