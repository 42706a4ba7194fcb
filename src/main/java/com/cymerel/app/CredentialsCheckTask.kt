/*
 * Callable that takes a coroutine scope and, when invoked, runs the stored check once on the
 * target fixed at construction.
 */
package com.cymerel.app

import com.cymerel.app.core.Target

import kotlinx.coroutines.CoroutineScope

/**
 * 挂起块：对 effectiveTarget 执行匿名 probe。
 */
class CredentialsCheckTask(
    private val checkAnonymous: (Target) -> Unit,
    private val effectiveTarget: Target,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        checkAnonymous(effectiveTarget)
    }

}
