/*
 * Saved shortcut to a share path on a device, matched against logins and titled by its last path
 * segment.
 */
package com.cymerel.app.core

data class Favorite(
    val id: String,
    val guid: String,
    val network: String,
    val host: String,
    val port: Int,
    val deviceName: String,
    val share: String,
    val path: String,
    val rememberPassword: Boolean = false,
) {
    val deviceId: String? get() = "$network|${guid.ifEmpty { "$host:$port" }}"

    /**
     * Only guid, port, share and path are compared, and the argument path goes through
     * remotePath() while the stored path is used as is.
     */
    fun matches(login: Login, share: String, path: String): Boolean =
        guid == login.guid && port == login.target.port &&
            this.share == share && this.path == path.remotePath()

    /**
     * For example, "docs\\photos" gives "photos", and an empty path or a trailing backslash falls
     * back to share.
     */
    val title: String get() = path.substringAfterLast('\\').ifEmpty { share }
}
