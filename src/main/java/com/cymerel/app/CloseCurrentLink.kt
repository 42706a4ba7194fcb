/*
 * Closes whichever link is currently stored, and does nothing when none is stored.
 */
package com.cymerel.app

import com.cymerel.app.core.SmbEngine
import java.util.concurrent.atomic.AtomicReference

internal suspend fun closeCurrentLink(current: AtomicReference<SmbEngine.Link>) {
    current.get()?.close()
}
