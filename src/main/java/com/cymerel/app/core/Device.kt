package com.cymerel.app.core

/**
 * Equality also compares online and saved; use identity to match the same device.
 */
data class Device(
    val host: String,
    val port: Int = 445,
    val name: String = host,
    val guid: String = "",
    val network: String = "",
    val online: Boolean = false,
    val saved: Boolean = false,
    /** smb:// 路径，指向设备上的某个共享位置时才有。 */
    val path: String? = null,
) {
    /** Key made of the network and the GUID, or host:port when the GUID is empty. */
    val identity: String
        get() = "$network|${guid.ifEmpty { "$host:$port" }}"
}
