/*
 * Retries one transfer with the current screen's login after calling notifyPermission with the
 * permission launcher.
 */
package com.cymerel.app

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.State

import com.cymerel.app.transfer.TransferTask

class RetryTransferAction(
    private val viewModel: MainViewModel,
    private val task: TransferTask,
    private val context: Context,
    private val notificationPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val state: State<ScreenState>,
) : () -> Unit {
    override fun invoke() {
        notifyPermission(context, notificationPermission)
        // The login is read when invoked, not at construction, so it reflects the latest screen
        // state.
        viewModel.app.transfers.retry(task, state.value.login)
    }

}
