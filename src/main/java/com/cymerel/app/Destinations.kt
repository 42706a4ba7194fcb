package com.cymerel.app

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.cymerel.app.core.Device
import com.cymerel.app.core.Favorite
import com.cymerel.app.core.Target

/** 首页：收藏、常用设备、附近设备，以及重新关联收藏的对话框。 */
@Composable
internal fun HomeDestination(model: MainViewModel, manual: MutableState<Boolean>, state: State<ScreenState>) {
    val screen = state.value
    val relink = remember { mutableStateOf<Favorite?>(null) }
    val favorites = screen.favorites
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        items(favorites.size, FavoriteKeyLookup({ "favorite:${(it as Favorite).id}" }, favorites), FavoriteTypeLookup(FavoriteDefaultContentType, favorites)) { i ->
            FavoriteListItem(favorites, screen, model::openFavorite, model::removeFavorite, relink)(this, i)
        }
        listOf(true, false).forEach { saved ->
            val group = screen.devices.filter { it.saved == saved }
            if (group.isNotEmpty()) {
                item { SectionTitle(saved)(this) }
                items(group.size, DeviceKeyLookup({ (it as Device).identity }, group), DeviceTypeLookup(DeviceDefaultContentType, group)) { i ->
                    DeviceSurfaceItem(group, model::select, screen)(this, i)
                }
            }
        }
        if (screen.devices.isEmpty()) item {
            EmptyMessage(
                if (screen.scanning) "正在搜索" else "未发现设备",
                if (screen.scanning) "正在搜索同一 Wi-Fi 下的 SMB 电脑…" else "未发现自动设备，可使用手动连接。",
                EzIcons.folder,
            )
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = model::scan, modifier = Modifier.fillMaxWidth(), enabled = !screen.busy) { Text("重新搜索") }
                OutlinedButton(onClick = { manual.value = true }, modifier = Modifier.fillMaxWidth(), enabled = !screen.busy) { Text("手动连接电脑") }
            }
        }
    }
    relink.value?.let { favorite ->
        AlertDialog(
            onDismissRequest = { relink.value = null },
            title = { Text("重新关联设备") },
            text = { HomeDevicesContent(screen, favorite, relink, model::rebindFavorite)() },
            confirmButton = { TextButton(onClick = { relink.value = null }) { Text("取消") } },
        )
    }
}

@Composable
internal fun SharesDestination(model: MainViewModel, state: State<ScreenState>) {
    Shares(state.value, model::share)
    BackHandler { model.back() }
}

/** 当前提示与诊断代码。 */
@Composable
internal fun MessageContent(state: State<ScreenState>) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp)) {
        Text(state.value.message, color = MaterialTheme.colorScheme.error)
        if (state.value.diagnostic.isNotEmpty()) {
            Text(state.value.diagnostic, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** 目录列表：文件夹在前；点文件夹打开，点文件加入下载。 */
@Composable
internal fun PullToRefreshContent(
    state: State<ScreenState>,
    model: MainViewModel,
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
) {
    val screen = state.value
    LazyColumn(Modifier.fillMaxSize()) {
        if (screen.entries.isEmpty()) item { EmptyMessage("空文件夹", "这里还没有文件，下拉可刷新。", EzIcons.folder) }
        items(screen.entries, key = { it.name }) { entry ->
            ListItem(
                headlineContent = { Text(entry.name, maxLines = 2, overflow = TextOverflow.Ellipsis) },
                supportingContent = { Text(if (entry.directory) "文件夹" else bytes(entry.size)) },
                leadingContent = { RemoteThumbnail(model.app.thumbnails, screen.login, screen.share, screen.path, entry, screen.previewRevision) },
                modifier = Modifier.clickable(enabled = !screen.busy) {
                    if (entry.directory) model.folder(entry) else {
                        notifyPermission(context, launcher)
                        model.download(entry)
                    }
                },
            )
        }
    }
}

@Composable
internal fun HomeDeviceCardContent(device: Device) {
    Column(Modifier.fillMaxWidth().padding(16.dp)) {
        Text(device.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(4.dp))
        Text(
            directSmbLocation(null, device.host, device.port) + if (device.online) " · 在线" else "",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
internal fun RowScope.HomeDeviceButtonLabel(device: Device) = Text("${device.name} · ${device.host}:${device.port}")

@Composable
internal fun FavoriteLeading() = Icon(EzIcons.star, null, tint = MaterialTheme.colorScheme.primary)

internal val relinkItemText: @Composable () -> Unit = { Text("重新关联设备") }
internal val removeItemText: @Composable () -> Unit = { Text("删除收藏") }

@Composable
internal fun RowScope.AnonymousLabel() = Text("匿名连接")

/** smb://电脑/共享/路径 形式的地址；无法解析时为 null。 */
fun parseDirectSmbPath(path: String): Target? = runCatching { Target.parse(path) }.getOrNull()

/** 显示用的 smb:// 地址，默认端口 445 省略。 */
fun directSmbLocation(target: Target?, host: String = target?.host.orEmpty(), port: Int = target?.port ?: 445, shareOverride: String? = null): String {
    val share = (shareOverride ?: target?.share.orEmpty()).trim()
    val path = target?.path.orEmpty().replace('\\', '/')
    return "smb://$host${if (port == 445) "" else ":$port"}" +
        (if (share.isNotEmpty()) "/$share" else "") + (if (share.isNotEmpty() && path.isNotEmpty()) "/$path" else "")
}
