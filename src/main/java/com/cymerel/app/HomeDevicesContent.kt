/*
 * Shows a picker for relinking a favorite to a different device. It is a scrollable column with an
 * explanatory line and one button per device that is currently online. Pressing a button clears
 * the shared relink state and calls rebindFavorite with the favorite and that device. All buttons
 * are disabled while the screen state reports busy.
 */
package com.cymerel.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.cymerel.app.core.Device
import com.cymerel.app.core.Favorite

internal class HomeDevicesContent(
    private val state: ScreenState,
    private val favorite: Favorite,
    private val relink: MutableState<Favorite?>,
    private val rebindFavorite: (Favorite, Device) -> Unit,
) {
    @Composable
    operator fun invoke() {
        // The filter runs on each recomposition, so the list follows state.devices, and offline
        // devices never appear.
        val devices = state.devices.filter { it.online }
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text("电脑重启或换网后，可选择现在的设备。验证登录并打开目录后才更新收藏。")
            // With no online devices, a hint is shown and no buttons follow it.
            if (devices.isEmpty()) {
                Text("暂未发现在线设备，请返回首页刷新。", Modifier.padding(top = 16.dp))
            }
            // There is one button per online device, in the order state.devices holds them.
            devices.forEach { device ->
                TextButton(
                    onClick = {
                        // Clear the pending relink, then rebind to the chosen device.
                        relink.value = null
                        rebindFavorite(favorite, device)
                    },
                    enabled = !state.busy,
                    content = { HomeDeviceButtonLabel(device) },
                )
            }
        }
    }
}
