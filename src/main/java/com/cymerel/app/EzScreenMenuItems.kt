/*
 * Builds the overflow menu entries from MutableState flags it is given but does not own; the host
 * screen shows the matching dialog when a flag turns true, while the download-folder entry acts
 * directly through the stored Context.
 */
package com.cymerel.app

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class EzScreenMenuItems(
    private val manualOpen: MutableState<Boolean>,
    private val manualShareOpen: MutableState<Boolean>,
    private val helpOpen: MutableState<Boolean>,
    private val privacyOpen: MutableState<Boolean>,
    private val clearDialogOpen: MutableState<Boolean>,
    private val context: Context,
    private val aboutOpen: MutableState<Boolean>,
    private val menuOpen: MutableState<Boolean>,
    private val state: State<ScreenState>,
) {
    // Each item closes the menu before running its action.
    @Composable
    operator fun invoke(
        scope: ColumnScope,
    ) {
        // The manual connection entry is offered on every page, unlike the share-name entry below.
        DropdownMenuItem({ Text("手动连接") }, { menuOpen.value = false; manualOpen.value = true })
        // The manual share-name entry appears only while the page is "shares", so the menu is one
        // entry shorter on any other page.
        if (state.value.page == "shares") {
            DropdownMenuItem({ Text("手动输入共享名") }, { menuOpen.value = false; manualShareOpen.value = true })
        }
        DropdownMenuItem({ Text("帮助") }, { menuOpen.value = false; helpOpen.value = true })
        DropdownMenuItem({ Text("隐私政策") }, { menuOpen.value = false; privacyOpen.value = true })
        DropdownMenuItem({ Text("清除已保存的数据") }, { menuOpen.value = false; clearDialogOpen.value = true })
        // This entry raises no flag; it calls openDownloadFolder right away with the Context
        // passed in at construction.
        DropdownMenuItem(
            { Text("打开下载文件夹") },
            { menuOpen.value = false
                openDownloadFolder(context)
            },
        )
        DropdownMenuItem({ Text("关于") }, { menuOpen.value = false; aboutOpen.value = true })
    }
}
