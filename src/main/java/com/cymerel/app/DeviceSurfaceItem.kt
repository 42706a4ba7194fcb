/*
 * Renders one device from the list as a rounded, clickable card in a lazy list. The card content
 * comes from HomeDeviceCardContent. Clicking hands that device to the select callback. The card is
 * disabled whenever the shared screen state reports busy, so clicks are ignored during work.
 */
package com.cymerel.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.cymerel.app.core.Device

internal class DeviceSurfaceItem(
    private val items: List<Device>,
    private val select: (Device) -> Unit,
    private val state: ScreenState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The index must fall within items, otherwise this throws.
        val device = items[i]
        Surface(
            onClick = SelectDeviceAction(select, device),
            enabled = !state.busy,
            shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.surfaceContainerLow,
        ) { HomeDeviceCardContent(device) }
    }
}
