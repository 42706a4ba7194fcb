/*
 * Produces preview bitmaps for entries on an SMB share and keeps them in a byte-bounded LRU cache.
 * For a file, load either reads the whole image and decodes it with EXIF orientation applied, or
 * feeds a MediaMetadataRetriever through a MediaDataSource to get an early video frame. For a
 * directory, it lists the folder and uses the first child that yields a thumbnail as the cover.
 * Each remote read opens its own link, session and disk, closing them in reverse order through
 * nested use blocks. Shared semaphores bound concurrent work, and folder lookups are remembered
 * for 30 seconds.
 */
package com.cymerel.app.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.media.MediaDataSource
import android.media.MediaMetadataRetriever
import android.util.LruCache
import com.cymerel.app.core.Entry
import com.cymerel.app.core.Login
import com.cymerel.app.core.PreviewKind
import com.cymerel.app.core.SmbEngine
import com.cymerel.app.core.childPath
import com.cymerel.app.core.previewKind
import com.cymerel.app.core.previewSample
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext

class Thumbnails(private val engine: SmbEngine) {
    // At most two thumbnails are read from the share at the same time.
    private val permits = Semaphore(2)
    // Folder covers are looked up one folder at a time.
    private val folderPermits = Semaphore(1)
    /**
     * Maps a folder key to the System.nanoTime() of its last finished lookup, up to 256 keys, so
     * isFolderRecent can skip relisting whether or not a cover was found.
     */
    private val folderChecked = LruCache<String, Long>(256)
    private val cache = ThumbnailCache()

    /**
     * Files with no preview kind or a size of zero or less return null. The cache is checked both
     * before and after taking a permit, so a caller that waited behind a load of the same key
     * reuses that result instead of reading again.
     */
    suspend fun load(login: Login, share: String, path: String, entry: Entry): Bitmap? {
        if (entry.directory) return loadFolder(login, share, path, entry)
        val kind = previewKind(entry.name) ?: return null
        if (entry.directory || entry.size <= 0L) return null
        // Joining with a NUL separator keeps the fields apart, and including size and modified
        // time means a changed file misses the old entry.
        val key = listOf(
            login.network,
            login.guid,
            login.target.host,
            login.target.port,
            login.credentials.username,
            login.credentials.domain,
            share,
            path,
            entry.name,
            entry.size,
            entry.modified
        ).joinToString("\u0000")
        cache.get(key)?.let { return it }
        permits.acquire()
        try {
            cache.get(key)?.let { return it }
            return withContext(Dispatchers.IO) {
                loadImage(login, share, path, entry, kind, key)
            }
        } finally {
            permits.release()
        }
    }

    /**
     * The job is captured up front so that the non-suspending readAt callback and checkBudget can
     * test for cancellation. Cancellation is rethrown, while any other exception, including the
     * size check, budget overruns and I/O errors, becomes null and caches nothing.
     */
    private suspend fun loadImage(
        login: Login,
        share: String,
        path: String,
        entry: Entry,
        kind: PreviewKind,
        key: String
    ): Bitmap? = coroutineContext.job.let { job ->
        try {
            engine.open(login.target, timeoutSeconds = 5).use { link ->
                link.authenticate(login.credentials, login.guid).use { session ->
                    engine.disk(session, share).use { disk ->
                        engine.read(disk, childPath(path, entry.name)).use { file ->
                            val endOfFile = file.fileInformation.standardInformation.endOfFile
                            // A server size that differs from the listed size throws here, which
                            // ends in null rather than caching a bitmap under a key built from
                            // stale metadata.
                            require(endOfFile == entry.size)
                            // Eight seconds of wall time for the whole read, measured from when
                            // the file is open.
                            val deadline = System.nanoTime() + 8_000_000_000L
                            var bytes = 0L
                            val bitmap = if (kind != PreviewKind.IMAGE) {
                                // Streams the remote file to the retriever within the preview budget.
                                val source = object : MediaDataSource() {
                                    override fun readAt(position: Long, buffer: ByteArray, offset: Int, length: Int): Int {
                                        // Requests are clamped to the file end, so a 65,536-byte
                                        // request starting 10 bytes before the end reads only 10
                                        // bytes, and any read at or past the end reports -1.
                                        if (position >= endOfFile) return -1
                                        checkBudget(job, bytes, deadline)
                                        val count = minOf(length.toLong(), endOfFile - position).toInt()
                                        val read = file.read(buffer, position, offset, count)
                                        if (read > 0) bytes += read
                                        return read
                                    }

                                    override fun getSize(): Long = endOfFile

                                    override fun close() {}
                                }
                                val retriever = MediaMetadataRetriever()
                                try {
                                    retriever.setDataSource(source)
                                    // Takes the sync frame closest to time 0, scaled to fit within
                                    // 384 by 384.
                                    retriever.getScaledFrameAtTime(
                                        0,
                                        MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                                        384,
                                        384
                                    )
                                } finally {
                                    retriever.release()
                                    source.close()
                                }
                            } else {
                                // Images over 12 MiB are skipped before allocating. Smaller ones
                                // are held whole because they are decoded twice and also parsed
                                // for EXIF.
                                if (endOfFile > 12L * 1024 * 1024) return null
                                val data = ByteArray(endOfFile.toInt())
                                var offset = 0
                                while (offset < data.size) {
                                    checkBudget(job, bytes, deadline)
                                    // Reads in chunks of at most 256 KiB and checks the budget
                                    // between chunks. For example, a 600 KiB file is read as 256,
                                    // 256 and 88 KiB.
                                    val limit = minOf(256 * 1024, data.size - offset)
                                    val read = file.read(data, offset.toLong(), offset, limit)
                                    if (read <= 0) throw IOException("Incomplete image")
                                    offset += read
                                    bytes += read
                                }
                                // The first pass reads only the dimensions, so previewSample can
                                // choose a subsampling factor. If the second pass cannot decode
                                // the data, the result is null.
                                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                                BitmapFactory.decodeByteArray(data, 0, data.size, bounds)
                                val options = BitmapFactory.Options().apply {
                                    inSampleSize = previewSample(bounds.outWidth, bounds.outHeight)
                                }
                                BitmapFactory.decodeByteArray(data, 0, data.size, options)?.let { bitmap ->
                                    val orientation = runCatching {
                                        ExifInterface(data.inputStream()).getAttributeInt(
                                            ExifInterface.TAG_ORIENTATION,
                                            ExifInterface.ORIENTATION_NORMAL
                                        )
                                    }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
                                    val matrix = Matrix()
                                    // NORMAL and unrecognised orientation values leave the matrix
                                    // as identity, so the decoded bitmap is returned without a
                                    // copy.
                                    when (orientation) {
                                        ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
                                        ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
                                        ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
                                        ExifInterface.ORIENTATION_TRANSPOSE -> {
                                            matrix.setRotate(90f)
                                            matrix.postScale(-1f, 1f)
                                        }
                                        ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
                                        ExifInterface.ORIENTATION_TRANSVERSE -> {
                                            matrix.setRotate(270f)
                                            matrix.postScale(-1f, 1f)
                                        }
                                        ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(270f)
                                    }
                                    if (!matrix.isIdentity) Bitmap.createBitmap(
                                        bitmap,
                                        0,
                                        0,
                                        bitmap.width,
                                        bitmap.height,
                                        matrix,
                                        true
                                    ) else bitmap
                                } ?: return null
                            }
                            // Work that was cancelled meanwhile must not leave its bitmap in the cache.
                            job.ensureActive()
                            // Only a non-null bitmap is cached.
                            bitmap?.also { cache.put(key, it) }
                        }
                    }
                }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            null
        }
    }

    /**
     * The folder key has a prefix, adds the anonymous flag and leaves out size. Once the children
     * are tried, a cover is stored or any old cover is removed, and the time is recorded either
     * way. The recent check is repeated after taking the folder permit, so a waiter reuses a
     * lookup that just finished.
     */
    private suspend fun loadFolder(
        login: Login,
        share: String,
        path: String,
        entry: Entry
    ): Bitmap? {
        val key = "folder:" + listOf(
            login.network,
            login.guid,
            login.target.host,
            login.target.port,
            login.credentials.username,
            login.credentials.domain,
            login.credentials.anonymous,
            share,
            path,
            entry.name,
            entry.modified
        ).joinToString("\u0000")
        // Within 30 seconds of the last lookup, this returns the cached cover, or null if that
        // lookup found none.
        if (isFolderRecent(key)) return cache.get(key)
        folderPermits.acquire()
        try {
        if (isFolderRecent(key)) return cache.get(key)
        val folder = childPath(path, entry.name)
        // The listing holds one image permit, which is released before the children are loaded.
        permits.acquire()
        val children = try {
            withContext(Dispatchers.IO) { listEntries(login, share, folder) }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // A failed listing counts as an empty folder: the result is no cover, and the folder
            // is still marked as checked.
            emptyList()
        } finally {
            permits.release()
        }
        var found: Bitmap? = null
        for (child in children)
            try {
                coroutineContext.ensureActive()
                found = load(login, share, folder, child)
                if (found != null) break
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // Any failure ends the search without a cover.
                break
            }
        if (found != null) cache.put(key, found) else cache.remove(key)
        folderChecked.put(key, System.nanoTime())
        return found
        } finally {
            folderPermits.release()
        }
    }

    /**
     * Connects with a 2-second timeout, and the callback handed to previewEntries checks
     * cancellation and a 3-second overall deadline each time it runs, throwing to abort the
     * listing.
     */
    private suspend fun listEntries(login: Login, share: String, path: String): List<Entry> = coroutineContext.job.let { job ->
        val deadline = System.nanoTime() + 3_000_000_000L
        engine.open(login.target, timeoutSeconds = 2).use { link ->
            link.authenticate(login.credentials, login.guid).use { session ->
                engine.disk(session, share).use { disk -> engine.previewEntries(disk, path) {
                    job.ensureActive()
                    // Stop listing once the time budget is spent.
                    if (System.nanoTime() > deadline) throw IOException("Directory preview budget")
                } }
            }
        }
    }
    private fun isFolderRecent(key: String): Boolean {
        val checked = folderChecked.get(key) ?: return false
        // Uses a nanoTime difference, so changes to the wall clock do not affect the 30-second
        // window.
        return System.nanoTime() - checked < 30_000_000_000L
    }

    private fun checkBudget(job: Job, bytes: Long, deadline: Long) {
        job.ensureActive()
        // Reading is capped at 24 MiB, which matters only for video, since images are capped
        // lower. The cap checks the total before the current read, so the final read may pass it
        // by up to one request.
        if (bytes > 25_165_824L || System.nanoTime() > deadline) throw IOException("Preview budget")
    }

    /**
     * Drops every thumbnail and every folder timestamp, so the next load of any entry reads from
     * the share again.
     */
    fun clear() {
        cache.evictAll()
        folderChecked.evictAll()
    }
}

/** Thumbnails in memory, at most 32 MiB of bitmap bytes. */
class ThumbnailCache : LruCache<String, Bitmap>(32 * 1024 * 1024) {
    /**
     * Sizes are counted in bitmap bytes, so the 32 MiB limit tracks pixel memory. For example, a
     * 384 by 384 ARGB_8888 bitmap is 589,824 bytes, and 56 of them fit.
     */
    override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
}
