/*
 * Draws a 64dp rounded tile for one remote entry in a share. Directories and files that
 * previewKind recognises get a tile whose bitmap comes from Thumbnails; any other file shows a
 * plain file icon. The bitmap is loaded in produceState, keyed on login, share, path, entry,
 * lifecycle state and revision, so a change to any key clears the image and loads it again.
 * Bumping revision therefore forces a fresh load of the same entry. Tapping a loaded file
 * thumbnail opens a dialog with a larger view.
 */
package com.cymerel.app

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.cymerel.app.core.Entry
import com.cymerel.app.core.Login
import com.cymerel.app.core.PreviewKind
import com.cymerel.app.core.previewKind
import com.cymerel.app.data.Thumbnails

@Composable
fun RemoteThumbnail(
    loader: Thumbnails,
    login: Login?,
    share: String,
    path: String,
    entry: Entry,
    revision: Int = 0,
) {
    // kind is null for names previewKind does not classify. Such files never load a thumbnail and
    // never become clickable.
    val kind = previewKind(entry.name)
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Collecting the lifecycle state as Compose state turns it into a produceState key. Every
    // lifecycle transition cancels the running producer and starts a new one.
    val lifecycleState by lifecycle.currentStateFlow.collectAsState()
    val bitmap by produceState<Bitmap?>(null, login, share, path, entry, lifecycleState, revision) {
        // Clearing first means the bitmap from the previous keys is never shown while the new load
        // runs. It also stays cleared when the load is skipped, for example with no login or below
        // STARTED.
        value = null
        // Only load while the screen is at least started.
        if (login != null && (entry.directory || kind != null) && lifecycleState.isAtLeast(Lifecycle.State.STARTED)) {
            // Whatever load returns, including null, becomes the bitmap. A null result leaves the
            // placeholder in place.
            value = loader.load(login, share, path, entry)
        }
    }
    // The dialog flag resets to closed when the tile points at a different share, login, path or
    // entry. It is not keyed on revision or lifecycle, so a reload keeps the flag set.
    var showPreview by remember(share, login, path, entry) { mutableStateOf(false) }

    if (!entry.directory && kind == null) {
        Icon(EzIcons.insertDriveFile, null, tint = MaterialTheme.colorScheme.primary)
    } else {
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.surfaceContainerHighest,
        ) {
            Box(
                modifier = if (!entry.directory) {
                    Modifier
                        .size(64.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .clickable(enabled = bitmap != null) { showPreview = true }
                } else {
                    Modifier
                        .size(64.dp)
                        .clip(RoundedCornerShape(12.dp))
                },
                contentAlignment = Alignment.Center,
            ) {
                // The fallback order is the loaded bitmap, then a folder icon for directories,
                // then a text label naming video or image.
                if (bitmap != null) {
                    Image(
                        bitmap = bitmap!!.asImageBitmap(),
                        contentDescription = "预览 ${entry.name}",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } else if (entry.directory) {
                    Icon(EzIcons.folder, null, tint = MaterialTheme.colorScheme.primary)
                } else {
                    Text(if (kind == PreviewKind.VIDEO) "视频" else "图片", style = MaterialTheme.typography.labelMedium)
                }
                // A directory that has a thumbnail gets a folder badge in the bottom-end corner,
                // so it can still be told apart from a file.
                if (bitmap != null && entry.directory) {
                    Surface(
                        modifier = Modifier.align(Alignment.BottomEnd),
                        shape = RoundedCornerShape(topStart = 6.dp),
                        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.9f),
                    ) {
                        Icon(EzIcons.folder, null, tint = MaterialTheme.colorScheme.primary)
                    }
                }
                // A video thumbnail gets a file-icon badge in the bottom-end corner to set it
                // apart from an image.
                if (bitmap != null && !entry.directory && kind == PreviewKind.VIDEO) {
                    Surface(
                        modifier = Modifier.align(Alignment.BottomEnd),
                        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.85f),
                    ) {
                        Icon(EzIcons.insertDriveFile, null, tint = MaterialTheme.colorScheme.primary)
                    }
                }
            }
        }
    }
    // bitmap is checked again because a reload sets it back to null. The dialog then hides, and
    // since showPreview stays true, it reappears as soon as the new bitmap arrives.
    if (showPreview && bitmap != null) {
        AlertDialog(
            onDismissRequest = { showPreview = false },
            title = { Text(entry.name, maxLines = 2) },
            text = {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Image(
                        bitmap = bitmap!!.asImageBitmap(),
                        contentDescription = "文件缩略预览",
                        modifier = Modifier.fillMaxWidth().heightIn(max = 360.dp),
                        contentScale = ContentScale.Fit,
                    )
                    if (kind == PreviewKind.VIDEO) {
                        Text("视频画面预览", style = MaterialTheme.typography.labelMedium)
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showPreview = false }) { Icon(asset(EzAssets.EzzIcCircleClear), null, modifier = Modifier.size(20.2.dp)) } },
        )
    }
}
