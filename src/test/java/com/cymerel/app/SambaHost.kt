package com.cymerel.app

import java.io.File

/**
 * The local Samba of samba/smbhost.sh (same names and defaults); [start] runs its `start` once per JVM,
 * [startOpen] a second one on the next port that lets anonymous users in (SMB 2.1, signing not mandatory).
 */
object SambaHost {
    private fun v(k: String, d: String) = System.getProperty(k) ?: System.getenv(k) ?: d
    const val host = "127.0.0.1"
    const val share = "files"
    const val readOnly = "readonly"
    const val name = "HOMENAS"
    val port = v("SMB_PORT", "4455").toInt()
    val user = v("SMB_USER", "tester")
    val password = v("SMB_PASS", "Tester-Pass-1")
    /** The writable share's folder on disk. */
    val files = File(v("SMB_DIR", "/tmp/cymerel-samba-$port"), share)

    val openPort = port + 1

    private fun run(vararg env: Pair<String, String>) {
        val b = ProcessBuilder("bash", "samba/smbhost.sh", "start").redirectErrorStream(true)
        b.environment() += mapOf("SMB_PORT" to "$port", "SMB_USER" to user, "SMB_PASS" to password, "SMB_DIR" to files.parent) + env
        val p = b.start()
        val out = p.inputStream.bufferedReader().readText()
        check(p.waitFor() == 0) { out }
    }
    private val started by lazy { run() }
    private val openStarted by lazy { run("SMB_PORT" to "$openPort", "SMB_DIR" to "/tmp/cymerel-samba-$openPort", "SMB_SIGNING" to "auto", "SMB_PROTOCOL" to "SMB2_10") }

    fun start() = started
    fun startOpen() = openStarted
}
