package com.cymerel.app.transfer

/**
 * The user's answer to a Conflict: skip, rename, overwrite or resume a partial file.
 */
enum class ConflictChoice { SKIP, RENAME, OVERWRITE, RESUME }
