/*
 * Models a transfer's lifecycle: states advance one step at a time from QUEUED to FINALIZING, and
 * the four ending states accept no further change.
 */
package com.cymerel.app.transfer


enum class TransferState {
    QUEUED,
    PREPARING,
    RUNNING,
    FINALIZING,
    COMPLETED,
    FAILED,
    CANCELLED,
    INTERRUPTED,
}

/**
 * Same-state moves are always allowed, so COMPLETED to COMPLETED is true, while FINALIZING cannot
 * move to CANCELLED.
 */
fun TransferState.canTransitionTo(next: TransferState): Boolean = this == next || when (this) {
    TransferState.QUEUED -> next in setOf(TransferState.PREPARING, TransferState.CANCELLED, TransferState.FAILED, TransferState.INTERRUPTED)
    TransferState.PREPARING -> next in setOf(TransferState.RUNNING, TransferState.CANCELLED, TransferState.FAILED, TransferState.INTERRUPTED)
    TransferState.RUNNING -> next in setOf(TransferState.FINALIZING, TransferState.CANCELLED, TransferState.FAILED, TransferState.INTERRUPTED)
    TransferState.FINALIZING -> next in setOf(TransferState.COMPLETED, TransferState.FAILED, TransferState.INTERRUPTED)
    else -> false
}
