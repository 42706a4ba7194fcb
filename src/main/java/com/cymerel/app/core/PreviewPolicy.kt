package com.cymerel.app.core

import kotlin.math.max

// Images larger than 12 MiB are skipped; images come before videos, then natural name order.
fun folderPreviewCandidates(entries: List<Entry>): List<Entry> = entries.filter {
    // Zero-byte files are skipped, and only the first two sorted entries are kept.
    !it.directory && it.size > 0 && previewKind(it.name) != null &&
        (previewKind(it.name) != PreviewKind.IMAGE || it.size <= 12 * 1_048_576)
}.sortedWith(
    compareBy<Entry> { if (previewKind(it.name) == PreviewKind.IMAGE) 0 else 1 }
        .thenBy(naturalNames) { it.name }
).take(2)
@JvmName("folderPreviewCandidatesOf") fun List<Entry>.folderPreviewCandidates(): List<Entry> = folderPreviewCandidates(this)

/**
 * The extension match ignores case; a name without a dot has an empty extension and gets no
 * preview kind.
 */
fun previewKind(name: String): PreviewKind? = when (name.substringAfterLast('.', "").lowercase()) {
    "bmp", "gif", "jpg", "png", "heic", "heif", "jpeg", "webp" -> PreviewKind.IMAGE
    "3gp", "avi", "m4v", "mkv", "mp4", "mov", "webm" -> PreviewKind.VIDEO
    else -> null
}

// Smallest power-of-two sample size that brings the longer side within twice the edge.
fun previewSample(width: Int, height: Int, edge: Int = 384): Int {
    require(width > 0 && height > 0 && edge > 0)
    var sample = 1
    // Example: 4000x3000 with edge 384 gives a limit of 768, so 4000 halves until 500 and the
    // sample is 8.
    while (max(width.toLong(), height.toLong()) / sample > edge * 2L) sample *= 2
    return sample
}
