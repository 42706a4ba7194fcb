/*
 * One listed item: name, directory flag, size and modified time.
 */
package com.cymerel.app.core

data class Entry(
    val name: String,
    val directory: Boolean,
    val size: Long,
    val modified: Long,
)
