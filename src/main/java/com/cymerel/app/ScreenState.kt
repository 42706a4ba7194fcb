/*
 * Holds one immutable snapshot of a screen's state, covering device discovery, share browsing,
 * sign-in and favorites, with defaults that describe the home page at start.
 */
package com.cymerel.app

import com.cymerel.app.core.Device
import com.cymerel.app.core.Entry
import com.cymerel.app.core.Favorite
import com.cymerel.app.core.Login
import com.cymerel.app.core.Target

/**
 * As a data class, a new state comes from copy with only the changed fields named, and equality
 * compares every field, so raising previewRevision alone makes an otherwise equal state differ.
 */
data class ScreenState(
    val page: String = "home",

    // Discovery
    val devices: List<Device> = emptyList(),
    val scanning: Boolean = false,
    val busy: Boolean = false,
    val message: String = "",

    // Shares / browse
    val shares: List<String> = emptyList(),
    val share: String = "",
    val path: String = "",
    val entries: List<Entry> = emptyList(),
    val readOnly: Boolean = false,

    // Auth
    val login: Login? = null,
    val credentialTarget: Target? = null,
    val remember: Boolean = true,
    val enumRestricted: Boolean = false,
    val diagnostic: String = "",
    val anonymousTarget: Target? = null,

    // Favorites
    val favorites: List<Favorite> = emptyList(),

    val previewRevision: Int = 0,
)
