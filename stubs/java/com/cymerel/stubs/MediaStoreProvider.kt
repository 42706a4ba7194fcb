// Stand-in for Android's media provider, which Robolectric lacks: the Downloads collection as rows in
// memory (display name, relative path) with each row's bytes in a file of a temporary folder.
package com.cymerel.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File

class MediaStoreProvider : ContentProvider() {
    val dir: File = File.createTempFile("media", "").apply { delete(); mkdirs() }
    val rows = mutableMapOf<Long, ContentValues>()

    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = rows.size + 1L
        rows[id] = ContentValues(values)
        return Uri.withAppendedPath(uri, "$id")
    }

    /** Rows by display name and relative path, or the one row the URI names. */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor =
        MatrixCursor(arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME)).apply {
            val id = uri.lastPathSegment?.toLongOrNull()
            rows.filter { (key, row) -> if (id != null) key == id else row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) == args?.get(0) && row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) == args?.get(1) }
                .forEach { (key, row) -> addRow(arrayOf<Any>(key, row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))) }
        }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
        rows[uri.lastPathSegment!!.toLong()]?.putAll(values) ?: return 0
        return 1
    }

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
        File(dir, uri.lastPathSegment!!).delete()
        return if (rows.remove(uri.lastPathSegment!!.toLong()) != null) 1 else 0
    }

    override fun getType(uri: Uri): String? = null
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(dir, uri.lastPathSegment!!), ParcelFileDescriptor.parseMode(mode))

    /** The bytes of a row the app wrote, by the content URI it reported. */
    fun bytes(uri: String): ByteArray = File(dir, Uri.parse(uri).lastPathSegment!!).readBytes()
}
