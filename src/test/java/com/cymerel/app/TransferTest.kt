/*
 * Drives real transfers between the app and the local Samba under Robolectric. Downloads land in
 * the MediaStore provider that Host registers, and uploads read from the Picked provider.
 * TransferService is started by hand from the intent the app sends. Tests reach a task either
 * through the UI (open logs in and lists a share) or by enqueuing it directly with task, then call
 * start and end, which answer conflicts and pump the main looper until the service stops itself.
 * Results are checked on the queue's tasks, the MediaStore rows and the share folder on disk.
 */
package com.cymerel.app

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ServiceInfo
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.MediaStore.Downloads
import android.provider.MediaStore.MediaColumns
import android.provider.OpenableColumns
import android.provider.Settings
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.cymerel.app.Host.agree
import com.cymerel.app.transfer.Conflict
import com.cymerel.app.transfer.ConflictChoice
import com.cymerel.app.transfer.TransferService
import com.cymerel.app.transfer.TransferState.CANCELLED
import com.cymerel.app.transfer.TransferState.COMPLETED
import com.cymerel.app.transfer.TransferState.FAILED
import com.cymerel.app.transfer.TransferState.INTERRUPTED
import com.cymerel.app.transfer.TransferState.QUEUED
import com.cymerel.app.transfer.TransferTask
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TransferTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    lateinit var app: EzApp
    /**
     * This is a getter because app is only assigned in setUp.
     */
    val q get() = app.transfers
    /**
     * The share folder on disk outlives a run, so remote names carry this per-run prefix and don't
     * meet files from earlier runs.
     */
    val run = "tx${System.nanoTime() % 1_000_000}"
    /**
     * The file is read fresh from the share's folder on disk at each use, as the expected bytes.
     */
    val notes get() = File(SambaHost.files, "notes.txt").readBytes()

    /** The picker's side: content://picked/NAME is the file NAME in [dir]. */
    class Picked : ContentProvider() {
        override fun onCreate() = true
        // The cursor has a single row, giving the file's name and its current length on disk.
        override fun query(u: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(u.lastPathSegment, f(u).length())) }
        override fun openFile(u: Uri, m: String): ParcelFileDescriptor = ParcelFileDescriptor.open(f(u), ParcelFileDescriptor.MODE_READ_ONLY)
        override fun getType(u: Uri): String? = null
        override fun insert(u: Uri, v: ContentValues?): Uri? = null
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
        override fun delete(u: Uri, s: String?, a: Array<out String>?) = 0

        companion object {
            /**
             * This is created once per class load and shared by every test.
             */
            val dir: File = Files.createTempDirectory("picked").toFile()
            fun f(u: Uri) = File(dir, u.lastPathSegment!!)
            /**
             * The bytes are written before the URI is returned, so the provider can serve the file
             * at once.
             */
            fun pick(name: String, b: ByteArray): Uri = Uri.parse("content://picked/$name").also { f(it).writeBytes(b) }
        }
    }

    @Before fun setUp() {
        app = Host.setUp()
        // Notification permission is granted so the foreground service can post its notification.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The provider is registered under "picked", the authority in every source URI the tests
        // build.
        Robolectric.setupContentProvider(Picked::class.java, "picked")
    }

    /**
     * Waits up to 20 s for any node whose text contains t.
     */
    fun see(t: String) = rule.waitUntil(20_000) { rule.onAllNodesWithText(t, true).fetchSemanticsNodes().isNotEmpty() }
    fun tap(t: String) = rule.onNodeWithText(t).performClick()

    /** Logs in through 更多 → 手动连接 and opens share, waiting for file. */
    fun open(share: String, file: String) {
        rule.agree()
        rule.onNodeWithContentDescription("更多").performClick()
        tap("手动连接")
        // The address field takes host and port as typed.
        rule.onNodeWithText("IP、主机名或 smb://电脑/共享/路径").performTextInput("127.0.0.1:${SambaHost.port}")
        tap("确定")
        see("用户名")
        rule.onNodeWithText("用户名", true).performTextInput(SambaHost.user)
        rule.onNodeWithText("密码", true).performTextInput(SambaHost.password)
        tap("连接")
        // The read-only share's name appearing means the share list has loaded.
        see(SambaHost.readOnly)
        tap(share)
        see(file)
    }

    /** Runs the service the app started, as the system would. */
    fun start(): ServiceController<TransferService> {
        var i: Intent? = null
        rule.waitUntil(10_000) { i = shadowOf(app).nextStartedService; i != null }
        assertEquals(TransferService::class.java.name, i!!.component?.className)
        return Robolectric.buildService(TransferService::class.java, i).create().startCommand(0, 1)
    }

    /** Answers conflicts until the service stops itself, then destroys it; the worker resumes on the main looper. */
    fun ServiceController<TransferService>.end(answer: (Conflict) -> ConflictChoice? = { null }) {
        val t = System.nanoTime()
        var last: Conflict? = null
        while (!shadowOf(get()).isStoppedBySelf) {
            // The loop gives up after 30 s, as 30e9 nanoseconds.
            assertTrue(System.nanoTime() - t < 30e9)
            // Each new conflict is answered at most once, because last remembers it. A null answer
            // leaves the conflict to the UI dialog.
            q.conflict.value?.takeIf { it != last }?.let { last = it; answer(it)?.let(q::answer) }
            // Idling the main looper runs the work the service posts there, and the sleep gives
            // worker threads time to move.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        destroy()
    }

    /**
     * Inserts a Downloads row under downloadDirectory, then writes the bytes to the stub's file
     * named by the new row id, as if the file already existed on the phone.
     */
    fun local(name: String, b: ByteArray): Uri = app.contentResolver.insert(
        Downloads.EXTERNAL_CONTENT_URI, ContentValues().apply { put(MediaColumns.DISPLAY_NAME, name); put(MediaColumns.RELATIVE_PATH, downloadDirectory) },
    )!!.also { File(Host.media.dir, it.lastPathSegment!!).writeBytes(b) }

    fun remote(name: String) = File(SambaHost.files, name)
    /**
     * The file is made writable for every user, not only its owner, so the server can overwrite or
     * resume into it.
     */
    fun put(name: String, b: ByteArray) = remote(name).run { writeBytes(b); setWritable(true, false) }
    /**
     * The task is enqueued straight into the queue, bypassing the UI, with the Picked URI of the
     * same name as its source and no GUID.
     */
    fun task(name: String, up: Boolean = false) = TransferTask(name = name, upload = up, login = Host.login(), share = SambaHost.share, path = "", source = "content://picked/$name", guid = "").also { q.enqueue(it) }
    /**
     * The row is looked up by the numeric id at the end of the result URI.
     */
    fun row(uri: String) = Host.media.rows[Uri.parse(uri).lastPathSegment!!.toLong()]!!

    // Tap a file, the service runs it in the foreground into Download/cymeRel; the dialog keeps both.
    @Test fun download() {
        open(SambaHost.share, "notes.txt")
        tap("notes.txt")
        see("已加入下载")
        val c = start()
        val s = shadowOf(c.get())
        // The service must enter the foreground with notification id 17 and the preparing text
        // before any transfer runs.
        assertEquals(17, s.lastForegroundNotificationId)
        assertEquals("正在准备传输", s.lastForegroundNotification.extras.getCharSequence("android.text")?.toString())
        c.end()
        assertTrue(s.isForegroundStopped)
        val t = q.tasks.value.single()
        assertEquals(COMPLETED, t.state)
        // The downloaded bytes must equal the share's file.
        assertArrayEquals(notes, Host.media.bytes(t.result))
        assertEquals(downloadDirectory, row(t.result).getAsString(MediaColumns.RELATIVE_PATH))
        // IS_PENDING 0 means the download was published, not left half-written.
        assertEquals(0, row(t.result).getAsInteger(MediaColumns.IS_PENDING))
        // The first 已加入下载 snackbar times out as on a phone; else it may cover the row, when folders left on the share push it down.
        rule.mainClock.advanceTimeBy(5_000)
        tap("notes.txt")
        val c2 = start()
        // The second download of the same file finds the first copy, so the dialog asks.
        see("目标文件已存在")
        tap("保留两者")
        // A task queued while the worker leaves its finished queue still runs.
        while (q.tasks.value.last().active) Thread.sleep(10)
        Thread.sleep(200)
        val t3 = task("notes.txt")
        // A second start command with id 2 is what the app would send for the new task.
        c2.startCommand(0, 2)
        c2.end { ConflictChoice.RENAME }
        val t2 = q.tasks.value[1]
        // The numbering continues, so the next copies are "(1)" and then "(2)".
        assertEquals("notes (1).txt", row(t2.result).getAsString(MediaColumns.DISPLAY_NAME))
        assertArrayEquals(notes, Host.media.bytes(t2.result))
        assertEquals("notes (2).txt", row(q.tasks.value.single { it.id == t3.id }.result).getAsString(MediaColumns.DISPLAY_NAME))
    }

    // The picker's file lands in the folder; the dialog overwrites; a read-only share has no upload button.
    @Test fun upload() {
        open(SambaHost.share, "notes.txt")
        val name = "$run.txt"
        for (text in listOf("one", "second")) {
            rule.onNodeWithContentDescription("上传文件").performClick()
            val a = shadowOf(rule.activity)
            val pick = a.nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
            // The picker result is delivered by hand with a Picked URI holding this round's text.
            a.receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Picked.pick(name, text.toByteArray())))
            val c = start()
            // The second round targets the same remote name, so it must be overwritten.
            if (text != "one") { see("目标文件已存在"); tap("覆盖") }
            c.end()
            assertEquals(COMPLETED, q.tasks.value.last().state)
            assertEquals(text, remote(name).readText())
        }
        // No temporary ".part" file may remain on the share after the uploads.
        assertEquals(emptyList<String>(), SambaHost.files.list()!!.filter { it.endsWith(".part") })
        rule.onNodeWithContentDescription("返回").performClick()
        tap(SambaHost.readOnly)
        see("readme.txt")
        // The read-only share shows no upload button at all.
        rule.onAllNodesWithContentDescription("上传文件").assertCountEquals(0)
    }

    // Skip, keep both, overwrite and resume for a download and an upload; a shrunk source fails.
    @Test fun conflicts() {
        val full = "0123456789".toByteArray()
        val old = "old content, longer than the file".toByteArray()
        val choices = ConflictChoice.entries
        // For each choice a local target already exists: for RESUME its first 4 bytes of the
        // 10-byte source, otherwise an older, longer text. The share holds the full 10 bytes.
        val had = choices.associateWith { c -> local("$run-$c-d.txt", if (c == ConflictChoice.RESUME) full.copyOf(4) else old).also { put("$run-$c-d.txt", full) } }
        choices.forEach { c -> task("$run-$c-d.txt") }
        // Uploads mirror the downloads: the share holds the prefix or the old text, and the picked
        // source holds the full bytes.
        choices.forEach { c ->
            put("$run-$c-u.txt", if (c == ConflictChoice.RESUME) full.copyOf(4) else old)
            Picked.pick("$run-$c-u.txt", full)
            task("$run-$c-u.txt", true)
        }
        // The existing 33-byte remote file is longer than the 10-byte source, so resuming into it
        // can't work.
        put("$run-RESUME-x.txt", old)
        Picked.pick("$run-RESUME-x.txt", full)
        task("$run-RESUME-x.txt", true)
        // Each conflict is answered with the choice whose "-CHOICE-" marker is in its file name,
        // so the x file also gets RESUME.
        start().end { k -> choices.first { "-$it-" in k.name } }
        val ts = q.tasks.value.associateBy { it.name }
        for (c in choices) {
            val d = ts.getValue("$run-$c-d.txt")
            val u = ts.getValue("$run-$c-u.txt")
            // SKIP leaves a task cancelled and every other choice completes it, both for downloads
            // and for uploads.
            assertEquals(if (c == ConflictChoice.SKIP) CANCELLED else COMPLETED, d.state)
            assertEquals(d.state, u.state)
            val kept = Host.media.bytes(had.getValue(c).toString())
            // With RENAME the new copy lives at the task's result and the old file is untouched.
            // With the other choices the existing file ends with the full bytes, either
            // overwritten or resumed from 4 to 10 bytes, except SKIP, which keeps the old text.
            assertArrayEquals(if (c == ConflictChoice.SKIP) old else full, if (c == ConflictChoice.RENAME) Host.media.bytes(d.result) else kept)
            // On the share a renamed upload goes to "name (1).txt".
            assertArrayEquals(if (c == ConflictChoice.SKIP) old else full, remote(if (c == ConflictChoice.RENAME) "$run-$c-u (1).txt" else "$run-$c-u.txt").readBytes())
            if (c == ConflictChoice.RENAME) {
                assertArrayEquals(old, kept)
                assertEquals("$run-$c-d (1).txt", row(d.result).getAsString(MediaColumns.DISPLAY_NAME))
                assertArrayEquals(old, remote("$run-$c-u.txt").readBytes())
            }
        }
        assertEquals("已跳过同名文件", ts.getValue("$run-SKIP-d.txt").error)
        // The x upload fails instead of resuming over a longer file.
        assertEquals(FAILED, ts.getValue("$run-RESUME-x.txt").state)
        assertEquals("源文件已变化，请重新传输", ts.getValue("$run-RESUME-x.txt").error)
    }

    // The sheet shows a task; cancel, retry, open, share, install and the download folder.
    @Test fun sheet() {
        open(SambaHost.share, "notes.txt")
        tap("notes.txt")
        tap("传输")
        see("排队中")
        // Pausing a queued task marks it cancelled, and continuing queues it again.
        tap("暂停")
        see("已取消")
        assertEquals(CANCELLED, q.tasks.value.single().state)
        tap("继续")
        start().end()
        // The done and total sizes are the same formatted byte count.
        val n = bytes(notes.size.toLong())
        see("已完成 · $n / $n")
        val t = q.tasks.value.single()
        val uri = Uri.parse(t.result)
        val a = shadowOf(rule.activity)
        tap("打开")
        a.nextStartedActivity.let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals(uri, it.data) }
        tap("分享")
        a.nextStartedActivity.let {
            assertEquals(Intent.ACTION_CHOOSER, it.action)
            val send = it.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(Intent.ACTION_SEND, send.action)
            assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        }
        // Without permission to install packages, the tap first opens the settings screen to allow
        // it.
        tap("安装")
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, a.nextStartedActivity.action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        tap("安装")
        // Once allowed, installing views the result URI as an APK.
        a.nextStartedActivity.let { assertEquals(uri, it.data); assertEquals("application/vnd.android.package-archive", it.type) }
        tap("打开下载文件夹")
        // The folder is Download/cymeRel on primary storage. The test accepts it either as the
        // initial-location extra or as the intent data.
        val folder = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Download/cymeRel")
        a.nextStartedActivity.let { assertEquals(folder, it.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri::class.java) ?: it.data) }
    }

    // Refused, timed out or destroyed, the service marks its tasks interrupted.
    @Test fun service() {
        // A local notes.txt already exists, so each notes.txt task below stops at a conflict.
        local("notes.txt", ByteArray(1))
        task("notes.txt")
        // The service is built directly, and starting the foreground throws, as when the system
        // refuses.
        val r = Robolectric.buildService(TransferService::class.java).create()
        shadowOf(r.get()).setThrowInStartForeground(IllegalStateException("refused"))
        r.startCommand(0, 1)
        assertEquals(INTERRUPTED, q.tasks.value.single().state)
        assertEquals("系统暂不允许后台传输，请回到应用后重试", q.tasks.value.single().error)
        assertTrue(shadowOf(r.get()).isStoppedBySelf)
        r.destroy()
        // Two ways the service ends mid-task: the system's foreground time-out followed by
        // destroy, and a plain destroy. Each pairs with the error text the task must get.
        val stops = listOf<Pair<String, (ServiceController<TransferService>) -> Unit>>(
            "系统后台传输时限已到，请回到应用重试" to { it.get().onTimeout(1, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC); it.destroy() },
            "后台服务已停止，请重新传输" to { it.destroy() },
        )
        for ((text, stop) in stops) {
            val t = task("notes.txt")
            val c = start()
            // Waits until this task is held on its conflict, so the stop comes while it is in
            // progress.
            rule.waitUntil(20_000) { q.conflict.value?.id == t.id }
            stop(c)
            val now = q.tasks.value.first { it.id == t.id }
            assertEquals(INTERRUPTED, now.state)
            assertEquals(text, now.error)
            // The pending conflict must be cleared before the next round starts.
            rule.waitUntil(5_000) { q.conflict.value == null }
        }
    }
}
