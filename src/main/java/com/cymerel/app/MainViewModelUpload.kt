/*
 * Queues an upload for each picked content URI into the current screen's share and path. All of
 * them share one random batch id. Per-file errors are reported as events, followed by a final
 * summary.
 */
package com.cymerel.app

import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import com.cymerel.app.core.Login
import com.cymerel.app.core.childPath
import com.cymerel.app.core.friendlyError
import com.cymerel.app.transfer.TransferTask
import java.util.UUID

internal class MainViewModelUpload(
    private val uris: List<Uri>,
    private val model: MainViewModel,
    private val destination: ScreenState,
    private val login: Login,
) {
    suspend fun run() {
        val batchId = UUID.randomUUID().toString()
        for (uri in uris) {
            // 单个文件失败时继续处理其余文件，避免批量导入被一个异常中断。
            try {
                // If persisting read permission fails, that is ignored, and the task is still
                // queued with the URI string as its source.
                runCatching {
                    model.app.contentResolver.takePersistableUriPermission(
                        uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION,
                    )
                }
                // The display name comes from the first cursor row; a null cursor or an empty
                // result raises an error that is caught below, skipping only this file.
                val name =
                    model.app.contentResolver.query(
                        uri,
                        arrayOf(OpenableColumns.DISPLAY_NAME),
                        null,
                        null,
                        null,
                    )?.use { cursor ->
                        if (cursor.moveToFirst()) cursor.getString(0) else null
                    } ?: error("无法读取文件名")
                childPath(destination.path, name)
                model.app.transfers.enqueue(
                    TransferTask(
                        name = name,
                        upload = true,
                        login = login,
                        share = destination.share,
                        path = destination.path,
                        source = uri.toString(),
                        guid = login.guid,
                        batch = batchId,
                    ),
                )
            } catch (e: Exception) {
                model.events.emit(friendlyError(e))
            }
        }
        // This is emitted even when every file failed.
        model.events.emit("所选文件已处理，请查看传输队列")
    }
}
