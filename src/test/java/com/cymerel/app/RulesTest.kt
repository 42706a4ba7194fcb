/*
 * Checks the app's pure rules with plain JUnit and no Android runtime. The rules covered are SMB
 * address and path parsing, natural name order, which LAN addresses a scan sweeps, error texts,
 * NetBIOS reply parsing, preview choices, transfer state moves and server identity. Each test
 * calls the rule functions directly and compares their results, or their exception messages
 * through fails. The tests share no state, so they can run in any order.
 */
package com.cymerel.app

import com.cymerel.app.core.Device
import com.cymerel.app.core.Entry
import com.cymerel.app.core.NetbiosName
import com.cymerel.app.core.Target
import com.cymerel.app.core.childPath
import com.cymerel.app.core.folderPreviewCandidates
import com.cymerel.app.core.friendlyError
import com.cymerel.app.core.naturalNames
import com.cymerel.app.core.parentLocation
import com.cymerel.app.core.previewSample
import com.cymerel.app.core.remotePath
import com.cymerel.app.core.sameServer
import com.cymerel.app.core.scanCandidates
import com.cymerel.app.transfer.TransferState
import com.cymerel.app.transfer.canTransitionTo
import java.io.IOException
import java.net.ConnectException
import java.net.UnknownHostException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    /**
     * Returns the message of whatever the block throws, or null when it returns normally, so one
     * assertEquals checks both that a call fails and with which text.
     */
    private fun fails(block: () -> Any?) = runCatching(block).exceptionOrNull()?.message

    // Addresses, ports, shares and paths; each bad address gives its message.
    @Test fun target() {
        // Surrounding spaces are trimmed, and the other fields keep Target's defaults.
        assertEquals(Target("192.168.1.5"), Target.parse(" 192.168.1.5 "))
        assertEquals(Target("nas", 4455, "files", "a b\\c"), Target.parse("smb://nas:4455/files/a b/c"))
        // A UNC form with no port gets 445, and its trailing backslash is dropped from the path
        // "a".
        assertEquals(Target("nas", 445, "files", "a"), Target.parse("\\\\nas\\files\\a\\"))
        assertEquals("请输入不含账户密码的 SMB 地址", fails { Target.parse("smb://u:p@nas/files") })
        assertEquals("端口应为 1–65535", fails { Target.parse("nas:70000") })
        assertEquals("请输入有效的 IP 或主机名", fails { Target.parse("smb:///files") })
        assertEquals("路径包含不安全的字符", fails { Target.parse("smb://nas/files/../x") })
    }

    // Remote paths join safely; unsafe segments are refused.
    @Test fun paths() {
        assertEquals("a\\b", remotePath("/a//b/"))
        assertEquals("a\\b", childPath("a", "b"))
        assertEquals("b", childPath("", "b"))
        // The bad input is the assertion label, so a failing case names itself; every rejected
        // path must give the same message.
        for (bad in listOf("a/..", "./a", "c:x", "a\u0001")) assertEquals(bad, "路径包含不安全的字符", fails { remotePath(bad) })
        // Only the failure is checked here: a child name holding a separator, empty or ".." is
        // refused.
        for (bad in listOf("x/y", "x\\y", "", "..")) assertTrue(bad, fails { childPath("a", bad) } != null)
        // Going up steps one folder at a time ("a\b" to "a"), then from a share's root to the
        // share list, then from the share list to home.
        assertEquals("browser" to "a", parentLocation("browser", "a\\b"))
        assertEquals("browser" to "", parentLocation("browser", "a"))
        assertEquals("shares" to "", parentLocation("browser", ""))
        assertEquals("home" to "", parentLocation("shares", ""))
    }

    // Natural order, case ignored.
    @Test fun names() {
        // Digit runs compare by value and case is ignored, so "A2" falls between "a1" and "a10".
        assertEquals(listOf("a1", "A2", "a10", "b"), listOf("b", "a10", "A2", "a1").sortedWith(naturalNames))
        // A name that is a prefix of another sorts first.
        assertTrue(naturalNames.compare("img", "img2") < 0)
    }

    // Only a private LAN is swept, never the phone itself.
    @Test fun sweep() {
        val all = scanCandidates("192.168.1.10", 24)
        assertEquals(253, all.size)
        assertEquals("192.168.1.1", all.first())
        assertEquals("192.168.1.254", all.last())
        assertFalse("192.168.1.10" in all)
        assertEquals(emptyList<String>(), scanCandidates("192.168.1.10", 31))
        assertEquals(emptyList<String>(), scanCandidates("192.168.1.10", 32))
        assertEquals(emptyList<String>(), scanCandidates("8.8.8.8", 24))
    }

    // Errors read as their messages.
    @Test fun errors() {
        // The status text is found in the cause, not the outer exception's own message.
        assertEquals("无法登录，请检查用户名、密码和域", friendlyError(IOException("x", Exception("STATUS_LOGON_FAILURE (0xc000006d)"))))
        assertEquals("没有访问权限，请检查共享和文件夹权限", friendlyError(Exception("STATUS_ACCESS_DENIED (0xc0000022)")))
        assertEquals("已有同名文件，请选择其他名称或明确允许覆盖", friendlyError(Exception("STATUS_OBJECT_NAME_COLLISION")))
        // The host cause is also reached through a wrapping IOException.
        assertEquals("无法解析电脑地址，请检查主机名或输入 IP", friendlyError(IOException(UnknownHostException("nas"))))
        assertEquals("没有连接到共享服务，请确认电脑在线、端口和防火墙允许连接", friendlyError(ConnectException("refused")))
        assertEquals("", friendlyError(IllegalStateException("GUID_CHANGED")))
    }

    // The NetBIOS node status reply names the computer, skipping group names; a reply to another query is ignored.
    @Test fun netbios() {
        // One name entry is the name padded to 15 bytes, a suffix byte of 0, then two flag bytes
        // whose high bit in the first marks a group name.
        fun entry(name: String, group: Boolean) = name.padEnd(15).toByteArray() + byteArrayOf(0, if (group) 0x80.toByte() else 0, 0)
        // The leading byte is the entry count, 2 here, with the group name listed first so the
        // parser must skip it.
        val names = byteArrayOf(2) + entry("WORKGROUP", true) + entry("HOMENAS", false)
        // The header carries transaction id 0x1234, the value parse is later given. The question
        // name is copied from bytes 12 to 46 of a real query, and the answer ends with its data
        // length, taken from names.size.
        val reply = byteArrayOf(0x12, 0x34, 0x84.toByte(), 0, 0, 0, 0, 1, 0, 0, 0, 0) + NetbiosName.query(0).copyOfRange(12, 46) +
            byteArrayOf(0, 33, 0, 1, 0, 0, 0, 0, 0, names.size.toByte()) + names
        assertEquals("HOMENAS", NetbiosName.parse(reply, 0x1234))
        // The same bytes under a different expected id give null rather than a name.
        assertNull(NetbiosName.parse(reply, 0x1235))
    }

    // Decode scale and folder covers.
    @Test fun previews() {
        // A 4000×3000 image is expected to give a sample of 8, while a 768×500 one is decoded at
        // full size.
        assertEquals(8, previewSample(4000, 3000))
        assertEquals(1, previewSample(768, 500))
        fun e(name: String, size: Long = 1000) = Entry(name, false, size, 0)
        // Of seven entries only the two small, non-empty images survive, in natural order. The 13
        // MiB image (13 shl 20 bytes), the zero-byte one, the folder, the text file and, here, the
        // video are all dropped.
        val picked = listOf(e("v.mp4"), e("big.jpg", 13L shl 20), e("a10.jpg"), e("empty.png", 0), Entry("d.png", true, 1, 0), e("a3.png"), e("t.txt"))
            .folderPreviewCandidates().map { it.name }
        assertEquals(listOf("a3.png", "a10.jpg"), picked)
        // When a video is kept, it comes after the images regardless of name order.
        assertEquals(listOf("b.jpg", "a.mp4"), listOf(e("a.mp4"), e("b.jpg")).folderPreviewCandidates().map { it.name })
    }

    // End states stay; a finalizing task can't be cancelled.
    @Test fun states() {
        val ends = listOf(TransferState.COMPLETED, TransferState.FAILED, TransferState.CANCELLED, TransferState.INTERRUPTED)
        // Every end state is checked against every state: it may move only to itself, and the
        // label names the pair that failed.
        for (a in ends) for (b in TransferState.entries) assertEquals("$a→$b", a == b, a.canTransitionTo(b))
        assertTrue(TransferState.RUNNING.canTransitionTo(TransferState.FINALIZING))
        assertFalse(TransferState.FINALIZING.canTransitionTo(TransferState.CANCELLED))
        assertFalse(TransferState.QUEUED.canTransitionTo(TransferState.COMPLETED))
    }

    // Same server only by a known GUID and the same port.
    @Test fun server() {
        // A device with no known GUID never counts as the same server.
        assertFalse(Device("h").sameServer("", 445))
        assertTrue(Device("h", guid = "g").sameServer("g", 445))
        // A matching GUID on another port is still a different server.
        assertFalse(Device("h", guid = "g").sameServer("g", 4455))
    }
}
