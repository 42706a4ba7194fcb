/*
 * Describes one upload or download as a single value with its location, progress and outcome; as a
 * data class it changes by copying with new fields.
 */
package com.cymerel.app.transfer

import com.cymerel.app.core.Login
import java.util.UUID

data class TransferTask(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val upload: Boolean,
    val login: Login?,
    val share: String,
    val path: String,
    val source: String = "",
    val guid: String,
    val state: TransferState = TransferState.QUEUED,
    val done: Long = 0,
    val total: Long = -1,
    val speed: Long = 0,
    val error: String = "",
    val result: String = "",
    val batch: String = "",
) {
    /**
     * True until the task reaches an ending state.
     */
    val active: Boolean get() = state in setOf(TransferState.QUEUED, TransferState.PREPARING, TransferState.RUNNING, TransferState.FINALIZING)
}
