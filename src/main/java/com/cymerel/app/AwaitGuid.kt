/*
 * Suspends until the deferred GUID lookup finishes, then returns its result.
 */
package com.cymerel.app

import kotlinx.coroutines.Deferred

internal suspend fun awaitGuid(deferred: Deferred<String?>): String? = deferred.await()
