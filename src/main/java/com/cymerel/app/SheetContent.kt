package com.cymerel.app

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.cymerel.app.transfer.TransferTask

/** 传输面板：标题、打开下载文件夹，以及每个任务一行。 */
@Composable
fun SheetContent(
    tasks: List<TransferTask>,
    model: MainViewModel,
    context: Context,
    permission: ManagedActivityResultLauncher<String, Boolean>,
    state: State<ScreenState>,
) {
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 24.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("传输", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            TextButton(OpenDownloadFolderAction(context)) { Text("打开下载文件夹") }
        }
        if (tasks.isEmpty()) Text(
            "暂无传输任务",
            Modifier.padding(24.dp),
            style = MaterialTheme.typography.bodyMedium,
        ) else LazyColumn {
            items(
                count = tasks.size,
                key = ItemsKeyLambda({ (it as TransferTask).id }, tasks),
                contentType = ItemsContentTypeLambda(ItemsDefaultContentType, tasks),
            ) { index -> ItemsItemContent(tasks, model, context, permission, state).invoke(this, index, currentComposer, 0) }
        }
    }
}
