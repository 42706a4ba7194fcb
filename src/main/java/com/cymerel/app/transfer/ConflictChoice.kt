package com.cymerel.app.transfer

/**
 * The user's answer to a Conflict: skip, rename or overwrite.
 */
enum class ConflictChoice { SKIP, RENAME, OVERWRITE }
