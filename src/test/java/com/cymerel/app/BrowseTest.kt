package com.cymerel.app

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.lifecycle.ViewModelProvider
import androidx.test.espresso.Espresso.pressBack
import com.cymerel.app.Host.agree
import com.cymerel.app.core.Credentials
import com.cymerel.app.core.Favorite
import com.cymerel.app.core.Login
import com.cymerel.app.core.Target
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h1000dp")
class BrowseTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private lateinit var app: EzApp

    @Before fun setUp() { app = Host.setUp() }

    private fun t(s: String) = hasText(s)
    private fun d(s: String) = hasContentDescription(s)
    private fun see(m: SemanticsMatcher) = rule.waitUntil(60_000) { rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
    private fun gone(m: SemanticsMatcher) = rule.waitUntil(30_000) { rule.onAllNodes(m).fetchSemanticsNodes().isEmpty() }
    private fun tap(m: SemanticsMatcher) { see(m); rule.onAllNodes(m).onFirst().performClick() }
    private fun type(s: String) = rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput(s)
    private fun back() = tap(d("返回"))
    private fun <T> io(block: suspend () -> T): T = CoroutineScope(Dispatchers.IO).async { block() }.let { d -> rule.waitUntil(10_000) { rule.waitForIdle(); d.isCompleted }; runBlocking { d.await() } }
    private val files = d("共享 files，点按打开")
    private fun home() { back(); see(t("photo.png")); back(); see(files); back(); see(t("重新搜索")) }

    private fun login() {
        rule.agree()
        tap(d("更多")); tap(t("手动连接")); type("127.0.0.1:${SambaHost.port}"); tap(t("确定"))
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextInput(SambaHost.user); fields[1].performTextInput(SambaHost.password)
        tap(t("连接"))
        see(files)
    }

    private fun openShare(s: String) { tap(d("更多")); tap(t("手动输入共享名")); type(s); tap(t("确定")) }

    @Test fun shares() { // share list, open, typed name, other server refused, shares refresh
        login()
        see(d("共享 readonly，点按打开"))
        assertTrue(rule.onAllNodes(d("共享 IPC$，点按打开")).fetchSemanticsNodes().isEmpty())
        tap(d("刷新")); gone(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)); see(files)
        tap(d("共享 readonly，点按打开")); see(t("readme.txt"))
        back(); openShare("files"); see(t("photo.png"))
        back(); openShare("smb://127.0.0.2/files"); see(t("请输入当前服务器的共享路径"))
    }

    @Test fun browse() { // natural order, new folder, pull to refresh, breadcrumb, back
        val dir = File(SambaHost.files, "ui2browse").apply { deleteRecursively(); mkdirs(); setWritable(true, false) }
        File(dir, "a10.txt").writeText("x"); File(dir, "a2.txt").writeText("x"); File(dir, "b").mkdir()
        login(); tap(files); tap(t("ui2browse")); see(t("a10.txt"))
        val tops = listOf("b", "a2.txt", "a10.txt").map { rule.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
        assertEquals(tops.sorted(), tops)
        tap(d("新建文件夹")); see(t("新建文件夹")); tap(d("新建文件夹")); see(t("新建文件夹 (2)"))
        assertTrue(File(dir, "新建文件夹").isDirectory && File(dir, "新建文件夹 (2)").isDirectory)
        File(dir, "c.txt").writeText("y")
        rule.onNode(hasScrollToIndexAction()).performTouchInput { swipeDown(top, bottom) }
        see(t("c.txt"))
        back(); tap(t("album")); see(t("files  /  album"))
        pressBack(); see(t("photo.png"))
        back(); see(files)
        pressBack(); see(t("cymeRel"))
    }

    @Test fun thumbnails() { // image thumbnail and preview, folder cover
        login(); tap(files)
        see(d("预览 album"))
        tap(d("预览 photo.png")); see(d("文件缩略预览")); Host.screenshot("4-preview")
    }

    /** Points the one favourite at a port where nothing listens, with the GUID that [guid] gives. */
    private fun moveFavorite(guid: (Favorite) -> String) =
        io { app.store.favorites().single().let { app.store.rebindFavorite(it.id, Login(Target(SambaHost.host, 1), Credentials("", ""), guid(it), it.network, it.deviceName)) } }

    @Test fun favourites() { // star, open from home (also after its address moved), relink, remove; home rescan
        val fav = t("album")
        login(); tap(files); tap(fav); see(t("files  /  album")); tap(d("收藏当前目录")); see(d("取消收藏当前目录"))
        see(t("已收藏到首页")); Host.screenshot("3-snackbar")
        home(); see(fav)
        moveFavorite { it.guid }
        tap(t("重新搜索")); see(hasText("在线", substring = true))
        tap(fav); see(t("files  /  album"))
        home(); see(hasText("在线", substring = true))
        tap(d("收藏选项 album")); tap(t("重新关联设备")); tap(hasText(" · 127.0.0.1:${SambaHost.port}", substring = true))
        see(t("files  /  album"))
        assertEquals(SambaHost.port, io { app.store.favorites().single().port })
        home(); see(fav)
        moveFavorite { "gone" }
        tap(t("重新搜索")); rule.waitUntil(60_000) { ViewModelProvider(rule.activity)[MainViewModel::class.java].state.value.favorites.single().guid == "gone" }
        tap(fav); see(hasText("没有找到原来的设备", substring = true))
        tap(d("收藏选项 album")); tap(t("删除收藏")); gone(fav)
    }
}
