package com.cymerel.app

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.espresso.Espresso.pressBack
import com.cymerel.app.Host.agree
import com.cymerel.app.core.Credentials
import com.cymerel.app.core.Target
import com.cymerel.app.data.ezData
import com.cymerel.app.transfer.TransferService
import com.cymerel.app.transfer.TransferTask
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val smb = Target(SambaHost.host, SambaHost.port)
    private val loc = "smb://127.0.0.1:${SambaHost.port}"

    private fun see(text: String, sub: Boolean = false) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text, sub).fetchSemanticsNodes().isNotEmpty() }
    private fun gone(text: String, sub: Boolean = false) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text, sub).fetchSemanticsNodes().isEmpty() }
    private fun menu(item: String) {
        rule.onNodeWithContentDescription("更多").performClick()
        rule.onNodeWithText(item).performClick()
    }
    private fun manual(address: String) {
        menu("手动连接")
        rule.onNode(hasSetTextAction()).performTextReplacement(address)
        rule.onNodeWithText("确定").performClick()
    }
    private fun signIn(password: String) {
        rule.onNodeWithText("用户名 / user@domain").performTextReplacement(SambaHost.user)
        rule.onNodeWithText("密码（可留空，以空密码尝试）").performTextReplacement(password)
        rule.onNodeWithText("连接").performClick()
    }
    private fun home() {
        rule.onNodeWithContentDescription("返回").performClick()
        gone("readonly")
        see(loc, true)
        rule.onNodeWithText(loc, true).performClick()
    }
    private fun setUp() = Host.setUp()
    private fun model() = ViewModelProvider(rule.activity)[MainViewModel::class.java]

    // Saved device at once, proven and named by the scan, stops in background, no LAN.
    @Test fun find() {
        val app = setUp()
        Host.save(app)
        rule.agree()
        see("常用设备")
        see("HOMENAS")
        see("$loc · 在线")
        val m = model()
        assertTrue(m.state.value.scanning)
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        assertFalse(m.state.value.scanning)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).clearAllNetworks()
        rule.onNodeWithText("重新搜索").performClick()
        see("没有可扫描的 Wi-Fi 或以太网", true)
        rule.onNodeWithText("HOMENAS").assertExists()
    }

    // Bad addresses, the sheet for a good one, no anonymous offer under mandatory signing,
    // anonymous login where the server lets guests in.
    @Test fun manualConnect() {
        val app = setUp()
        rule.agree()
        manual("smb://user:pw@127.0.0.1")
        see("请输入不含账户密码的 SMB 地址")
        manual("127.0.0.1:99999")
        see("端口应为 1–65535")
        manual("127.0.0.1:${SambaHost.port}")
        see("连接 127.0.0.1")
        val m = model()
        runBlocking { runAnonymousCheck(m.anonymousGeneration, m, smb) }
        rule.onNodeWithText("匿名连接").assertDoesNotExist()
        val error = app.engine.open(smb).use { runCatching { it.authenticate(Credentials.anonymous()) }.exceptionOrNull() }
        assertEquals("服务器要求签名，请使用账户登录", error?.message)
        SambaHost.startOpen()
        pressBack()
        gone("记住此设备和凭据")
        manual("smb://127.0.0.1:${SambaHost.openPort}/public")
        see("连接 127.0.0.1")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        see("匿名连接")
        rule.onNodeWithText("匿名连接").performClick()
        see("readme.txt")
    }

    // Wrong password, unticked keeps no password, ticked logs in next time without the sheet.
    @Test fun login() {
        val app = setUp()
        rule.agree()
        manual("127.0.0.1:${SambaHost.port}")
        signIn("wrong-pass")
        see("无法登录，请检查用户名、密码和域")
        rule.onNodeWithText("连接 127.0.0.1").assertExists()
        rule.onNode(isToggleable()).performClick()
        signIn(SambaHost.password)
        see("readonly")
        rule.onNodeWithText("files").assertExists()
        home()
        see("连接 127.0.0.1")
        signIn(SambaHost.password)
        see("readonly")
        val stored = runBlocking { app.ezData.data.first() }.toString()
        assertTrue("secret" in stored && SambaHost.password !in stored)
        home()
        see("readonly")
        rule.onNodeWithText("连接 127.0.0.1").assertDoesNotExist()
    }

    // Clear saved data after the confirm dialog.
    @Test fun clear() {
        val app = setUp()
        runBlocking { app.store.addFavorite(Host.save(app, true), SambaHost.share, "album") }
        rule.agree()
        see("album")
        see(loc, true)
        menu("清除已保存的数据")
        rule.onNodeWithText("我确认清空").performClick()
        gone("album")
        gone(loc, true)
        runBlocking { assertTrue(app.store.devices().isEmpty() && app.store.favorites().isEmpty()) }
    }

    // Help sheet and its link, privacy, about, the delete-or-overwrite note, download folder.
    @Test fun help() {
        val app = shadowOf(setUp())
        rule.agree()
        menu("帮助")
        see("共享设置教程")
        rule.onNodeWithText("完整 Windows 帮助").performScrollTo().performClick()
        assertEquals(Intent.ACTION_VIEW, app.nextStartedActivity.action)
        rule.onNodeWithText("完成").performScrollTo().performClick()
        menu("隐私政策")
        see("Android Keystore 加密保存", true)
        rule.onNodeWithText("关闭").performClick()
        menu("关于")
        see("关于 cymeRel")
        rule.onNodeWithText("关闭").performClick()
        menu("删除或覆盖")
        see("删除、覆盖及覆盖上传不可执行", true)
        rule.onNodeWithText("知道了").performClick()
        menu("打开下载文件夹")
        assertNotNull(app.nextStartedActivity)
    }

    // Network back resumes queued transfers and rescans home; losing it says so.
    @Test fun network() {
        val app = setUp()
        rule.agree()
        val m = model()
        rule.waitUntil(15_000) { m.state.value.scanning }
        app.transfers.enqueue(TransferTask(name = "net-home.txt", upload = false, login = Host.login(), share = SambaHost.share, path = "", guid = ""))
        while (shadowOf(app).nextStartedService != null) Unit
        Host.save(app)
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.allNetworks.first()) }
        assertEquals(TransferService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        see(loc, true)
        shadowOf(cm).networkCallbacks.forEach { it.onLost(cm.allNetworks.first()) }
        see("网络已断开，传输将在恢复后继续")
    }
}
