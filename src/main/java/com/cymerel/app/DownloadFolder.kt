package com.cymerel.app

import android.app.DownloadManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Environment
import android.provider.DocumentsContract
import android.widget.Toast

/**
 * Path relative to the shared storage root, ending with a slash; the document ID built from it
 * strips that slash.
 */
val downloadDirectory: String
    get() = Environment.DIRECTORY_DOWNLOADS + "/cymeRel/"

fun openDownloadFolder(context: Context) {
    val authority = "com.android.externalstorage.documents"
    // Document IDs carry no trailing slash: "Download/cymeRel/" becomes "primary:Download/cymeRel".
    val documentId = "primary:" + downloadDirectory.trimEnd('/')
    val folder = DocumentsContract.buildDocumentUri(authority, documentId)

    // Prefer a preinstalled (or updated system) file manager that can show the folder directly.
    val fileManager = Intent(Intent.ACTION_VIEW)
        .setDataAndType(folder, "vnd.android.document/directory")
    val systemFileManager = context.packageManager
        .queryIntentActivities(fileManager, PackageManager.MATCH_DEFAULT_ONLY)
        .firstOrNull { info ->
            val application = info.activityInfo.applicationInfo
            // Either flag qualifies, so an updated system file manager still matches while
            // third-party handlers are skipped.
            application.flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
        }
    // startActivity can throw even for a resolved activity; any failure falls through to the
    // picker.
    if (systemFileManager != null && runCatching {
            context.startActivity(
                fileManager.setComponent(
                    ComponentName(
                        systemFileManager.activityInfo.packageName,
                        systemFileManager.activityInfo.name
                    )
                )
            )
        }.isSuccess
    ) return

    // Fall back to the document picker opened at the folder.
    val provider = Intent(Intent.ACTION_OPEN_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE)
        .setType("*/*")
        .putExtra(DocumentsContract.EXTRA_INITIAL_URI, folder)
    if (runCatching { context.startActivity(provider) }.isSuccess) {
        Toast.makeText(context, "在系统文件中查看 Download/cymeRel；无需选择或授权目录", Toast.LENGTH_LONG).show()
        return
    }

    // Last resort: the system downloads view, or just tell the user where to look.
    val downloads = runCatching { context.startActivity(Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)) }.isSuccess
    Toast.makeText(
        context,
        if (downloads) "请进入 Download/cymeRel 文件夹" else "请在系统文件管理中打开内部存储/Download/cymeRel",
        Toast.LENGTH_LONG,
    ).show()
}
