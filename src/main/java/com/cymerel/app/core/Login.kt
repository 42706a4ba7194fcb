package com.cymerel.app.core

/** Target, credentials and identity of a device to connect to. */
data class Login(
    val target: Target,
    val credentials: Credentials,
    val guid: String,
    val network: String,
    val displayName: String = target.host,
)
