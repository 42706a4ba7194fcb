/*
 * Pure helpers shared by the app core: a natural-order name comparator, builders that turn remote
 * paths into backslash-separated segments and reject unsafe ones, IPv4 arithmetic that lists up to
 * 256 private-range neighbours to probe, and mappers that turn exception chains into user-facing
 * messages or short diagnostic codes. childPath and parentLocation both route through remotePath,
 * so its validation applies to every path they produce.
 */
package com.cymerel.app.core

import java.math.BigInteger
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * Both names are split case-insensitively into digit and non-digit runs and compared run by run.
 * Digit runs compare as BigInteger numbers, so "file9" sorts before "file10" and long numbers
 * cannot overflow.
 */
val naturalNames = Comparator<String> { left, right ->
    val runs = Regex("\\d+|\\D+")
    val a = runs.findAll(left.lowercase()).map { it.value }.toList()
    val b = runs.findAll(right.lowercase()).map { it.value }.toList()
    // The first differing run decides, and a left name with more runs is greater. If every run of
    // left matches, the run counts decide, so "a1" against "a1b" gives -1.
    a.indices.firstNotNullOfOrNull { i ->
        if (i >= b.size) return@firstNotNullOfOrNull 1
        (if (a[i][0].isDigit() && b[i][0].isDigit()) BigInteger(a[i]).compareTo(BigInteger(b[i]))
        else a[i].compareTo(b[i])).takeIf { it != 0 }
    } ?: a.size.compareTo(b.size)
}

/**
 * Both slash kinds act as separators, and empty segments are dropped, so "/a//b/" becomes "a\b". A
 * ".", "..", colon or control character throws IllegalArgumentException.
 */
fun remotePath(value: String): String = value.replace('/', '\\').split('\\').filter { it.isNotEmpty() }
    .onEach { require(it != "." && it != ".." && it.none { c -> c == ':' || c.code == 0 || c.code < 32 }) { "路径包含不安全的字符" } }
    .joinToString("\\")
@JvmName("remotePathOf") fun String.remotePath(): String = remotePath(this)

fun childPath(parent: String, name: String): String {
    // The name must be a single segment, and an empty parent yields just the validated name.
    require(name.isNotEmpty() && '/' !in name && '\\' !in name) { "" }; return remotePath(if (parent.isNotEmpty()) "$parent\\$name" else name)
}
/**
 * The number goes before the last extension, so "report.txt" with 2 gives "report (2).txt". A name
 * whose only dot is leading, like ".env", gives ".env (2)".
 */
fun renamed(name: String, number: Int): String { val i = name.lastIndexOf('.'); val stem = if (i > 0) name.substring(0, i) else name; return "$stem ($number)${if (i > 0) name.substring(i) else ""}" }
/**
 * Inside a browser path this drops the last segment, the browser root goes to shares, and any
 * other page leads home.
 */
fun parentLocation(page: String, path: String) = when { page == "browser" && remotePath(path).isNotEmpty() -> "browser" to remotePath(path).substringBeforeLast('\\', ""); page == "browser" -> "shares" to ""; else -> "home" to "" }
/**
 * An empty guid never matches, even against a device whose guid is empty.
 */
fun sameServer(device: Device, guid: String, port: Int): Boolean = guid.isNotEmpty() && device.guid == guid && device.port == port
@JvmName("sameServerAs") fun Device.sameServer(guid: String, port: Int): Boolean = sameServer(this, guid, port)

fun ipv4Number(ip: String): Long { val parts = ip.split('.'); require(parts.size == 4); return parts.fold(0L) { acc, part -> val n = part.toInt(); require(n in 0..255); (acc shl 8) or n.toLong() } }
fun ipv4Text(ip: Long): String = (3 downTo 0).joinToString(".") { ((ip ushr (it * 8)) and 255).toString() }
// 10.0.0.0/8, 172.16.0.0/12 and 192.168.0.0/16
fun privateV4(ip: Long): Boolean = ip ushr 24 == 10L || ip ushr 20 == 0xac1L || ip ushr 16 == 0xc0a8L
fun scanCandidates(ip: String, prefix: Int): List<String> { val self = ipv4Number(ip); if (!privateV4(self) || prefix !in 1..30) return emptyList(); val mask = (0xffff_ffffL shl (32 - prefix)) and 0xffff_ffffL; val network = self and mask; val section = self and 0xffff_ff00L; val start = maxOf(network + 1, section); val end = minOf((network or mask.inv() and 0xffff_ffffL) - 1, section + 255); return (start..end).filter { it != self && privateV4(it) }.take(256).map(::ipv4Text) }

/**
 * A VPN rules out the LAN even while Wi-Fi or Ethernet is up.
 */
fun isPhysicalLan(wifi: Boolean, ethernet: Boolean, vpn: Boolean): Boolean = !vpn && (wifi || ethernet)
/**
 * At most 12 causes are walked, and their messages are joined and upper-cased. Status keywords are
 * checked before exception types, so a logon failure wins over a timeout. Argument and state
 * errors show their own message, and anything else gets a generic retry hint.
 */
fun friendlyError(error: Throwable): String { val chain = generateSequence(error) { it.cause }.take(12).toList(); val text = chain.joinToString(" ") { it.message.orEmpty() }.uppercase(); if (text.contains("LOGON_FAILURE") || text.contains("WRONG_PASSWORD")) return "无法登录，请检查用户名、密码和域"; if (text.contains("ACCESS_DENIED")) return "没有访问权限，请检查共享和文件夹权限"; if (text.contains("DISK_FULL") || text.contains("NO SPACE") || text.contains("ENOSPC")) return "空间不足，文件未完成"; if (text.contains("BAD_NETWORK_NAME")) return "找不到共享，请检查共享名"; if (text.contains("COLLISION")) return "已有同名文件，请选择其他名称或明确允许覆盖"; if (text.contains("GUID")) return ""; if (text.contains("SOURCE_CHANGED")) return "源文件已变化，请重新传输"; if (chain.any { it is UnknownHostException }) return "无法解析电脑地址，请检查主机名或输入 IP"; if (chain.any { it is ConnectException }) return "没有连接到共享服务，请确认电脑在线、端口和防火墙允许连接"; if (chain.any { it is SocketTimeoutException }) return ""; if (text.contains("NOT_SUPPORTED") || text.contains("NEGOTIAT")) return "无法建立兼容的 SMB2/3 连接，请查看服务器安全配置"; if (error is IllegalArgumentException || error is IllegalStateException) return error.message ?: ""; return "连接或传输未完成，请检查网络和共享服务后重试" }
/**
 * This returns the first STATUS_ token in the cause chain's messages, or else the top exception's
 * simple class name.
 */
fun diagnosticCode(error: Throwable): String { val text = generateSequence(error) { it.cause }.take(12).joinToString(" ") { it.message.orEmpty() }; val status = Regex("STATUS_[A-Z_]+").find(text)?.value; return status ?: error.javaClass.simpleName }
