/*
 * Calls openDownloadFolder with the context captured at construction.
 */
package com.cymerel.app

import android.content.Context

class OpenDownloadFolderAction(
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        openDownloadFolder(context)
    }
}
