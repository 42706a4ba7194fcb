/*
 * Shares a transfer's result URI through the system chooser, with read access granted and the
 * resolver's MIME type, reporting failure as an event.
 */
package com.cymerel.app

import android.content.Context
import android.content.Intent
import android.net.Uri

import com.cymerel.app.transfer.TransferTask

class ShareFileAction(
    private val task: TransferTask,
    private val context: Context,
    private val viewModel: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        val uri = Uri.parse(task.result)
        try {
            val intent = Intent(Intent.ACTION_SEND)
            // When the resolver has no type for the URI, application/octet-stream is used instead.
            val type = context.contentResolver.getType(uri)
            // The chooser wraps the send intent, so the user picks the receiving app each time.
            context.startActivity(
                Intent.createChooser(
                    intent.setType(type ?: "application/octet-stream")
                        .putExtra(Intent.EXTRA_STREAM, uri)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                    "分享文件",
                )
            )
        } catch (e: Throwable) {
            viewModel.events.tryEmit("无法打开系统分享面板")
        }
    }

}
