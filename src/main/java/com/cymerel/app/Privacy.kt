/*
 * Keeps the app's content behind a one-time privacy acceptance stored in private
 * SharedPreferences, and offers a read-only dialog showing the same policy again. PrivacyGate
 * reads the flag off the main thread and shows a spinner until it is known. It then either
 * composes the content or asks for acceptance, and both paths read and write the same file and
 * key.
 */
package com.cymerel.app

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Policy body shared by both dialogs, each of which wraps it in a vertical scroll.
 */
const val privacyText = "cymeRel 由 Example Studio 提供，用于手机与您指定的电脑或 NAS 之间的 SMB 文件访问。\n\n设备发现会读取当前局域网的地址和网络状态，并在前台探测有限范围的 SMB 服务。设备名称、IP、共享路径、收藏和传输记录保存在本机；用户名密码仅用于您选择的服务器认证，选择记住时使用 Android Keystore 加密保存。\n\n文件内容在手机和您指定的 SMB 服务器之间直接传输，不经过开发者服务器。图片、视频和文件夹缩略图仅在内存中缓存。下载文件保存到 Download/cymeRel，上传文件由您通过系统文件选择器授权。\n\n应用没有广告、统计、云账户或崩溃上传 SDK。网络权限用于 SMB 连接，通知和前台服务用于显示与维持您发起的传输，唤醒锁用于传输期间避免设备休眠中断。\n\n可以在菜单清除设备、凭据和收藏；卸载会清除应用私有数据。已下载到系统目录的文件需由您在文件管理器中删除。您选择打开官网、GitHub 或分享文件时，将由浏览器、网站或接收应用处理相应访问。\n\n联系开发者：dev@mail.example；dev.example/cymeRel/issues。请勿在公开反馈中提交密码或私人文件。\n\n版本日期：2026-10-18"

/**
 * decline runs on refusal or dismissal; content is composed only once acceptance is known.
 */
@Composable
fun PrivacyGate(decline: () -> Unit, content: @Composable () -> Unit) {
    val context = LocalContext.current
    // null while the stored acceptance is still being read
    val accepted = remember { mutableStateOf<Boolean?>(null) }
    val scope = rememberCoroutineScope()
    // Keyed on Unit, so the stored flag is read once each time the gate enters composition.
    LaunchedEffect(Unit) {
        accepted.value = withContext(Dispatchers.IO) {
            context.getSharedPreferences("privacy", Context.MODE_PRIVATE).getBoolean("accepted-v1", false)
        }
    }
    when (accepted.value) {
        true -> content()
        null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        // Back or outside taps count as declining. Accepting writes with commit() so the result is
        // known, and the state flips only if the write succeeded; otherwise the dialog stays.
        false -> AlertDialog(onDismissRequest = decline, confirmButton = {
            TextButton({ scope.launch { val saved = withContext(Dispatchers.IO) { context.getSharedPreferences("privacy", Context.MODE_PRIVATE).edit().putBoolean("accepted-v1", true).commit() }; if (saved) accepted.value = true } }) { Text("同意") }
        }, dismissButton = { TextButton(decline) { Text("不同意并退出") } }, title = { Text("隐私政策") }, text = { Box(Modifier.verticalScroll(rememberScrollState())) { Text(privacyText) } })
    }
}

/**
 * Shows the policy with just a close button and records nothing.
 */
@Composable
fun PrivacyDialog(dismiss: () -> Unit) {
    AlertDialog(dismiss, { TextButton(dismiss) { Text("关闭") } }, title = { Text("隐私政策") }, text = { Box(Modifier.verticalScroll(rememberScrollState())) { Text(privacyText) } })
}
