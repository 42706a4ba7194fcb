/*
 * Opens a transfer's result URI with ACTION_VIEW, granting read access, and posts a message to the
 * view model's events if launching throws.
 */
package com.cymerel.app

import android.content.Context
import android.content.Intent
import android.net.Uri

import com.cymerel.app.transfer.TransferTask

class OpenFileAction(
    private val context: Context,
    private val task: TransferTask,
    private val viewModel: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            val uri = Uri.parse(task.result)
            // A null type becomes application/octet-stream.
            val type = context.contentResolver.getType(uri)
            context.startActivity(
                intent.setDataAndType(uri, type ?: "application/octet-stream")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            )
        } catch (e: Throwable) {
            // Any Throwable from resolving the type or starting the activity ends up here.
            viewModel.events.tryEmit("没有可打开此文件的应用，请到 Downloads/cymeRel 查看")
        }
    }

}
