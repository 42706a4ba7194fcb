/*
 * Cancels one transfer, by its id, through the app's transfer manager when invoked.
 */
package com.cymerel.app

import com.cymerel.app.transfer.TransferTask

class CancelTransferAction(
    private val viewModel: MainViewModel,
    private val task: TransferTask,
) : () -> Unit {
    override fun invoke() {
        viewModel.app.transfers.cancel(task.id)
    }
}
