/*
 * Parses a user-typed SMB address into host, port (445 by default), share and the path inside that
 * share.
 */
package com.cymerel.app.core

import java.net.URI

data class Target(val host: String, val port: Int = 445, val share: String = "", val path: String = "") {
    companion object {
        fun parse(input: String): Target {
            val text = input.trim().replace('\\', '/')
            val uri = URI((if (text.startsWith("smb://", true)) text else "smb://${text.removePrefix("//")}").replace(" ", "%20"))
            require(uri.scheme.equals("smb", true) && uri.userInfo == null && uri.query == null && uri.fragment == null) { "请输入不含账户密码的 SMB 地址" }
            val host = requireNotNull(uri.host) { "请输入有效的 IP 或主机名" }
            require(host.isNotBlank())
            val port = if (uri.port == -1) 445 else uri.port
            require(port in 1..65535) { "端口应为 1–65535" }
            // The first segment is the share; the rest, rejoined with backslashes, is the path.
            val parts = remotePath(uri.path.orEmpty()).split('\\').filter(String::isNotEmpty)
            return Target(host, port, parts.firstOrNull().orEmpty(), parts.drop(1).joinToString("\\"))
        }
    }
}
