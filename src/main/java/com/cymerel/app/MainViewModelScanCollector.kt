/*
 * Collects discovered devices, recording each in the store and merging it with fresh favorites
 * into the screen state.
 */
package com.cymerel.app

import com.cymerel.app.core.Device
import com.cymerel.app.core.sameServer
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class MainViewModelScanCollector(
    private val model: MainViewModel,
) : FlowCollector<Device> {
    // 先保存发现的设备，再用新结果替换列表中同一服务器的旧条目。
    override suspend fun emit(value: Device) {
        model.app.store.discovered(value)
        val favorites = model.app.store.favorites()
        model.state.update { screen ->
            screen.copy(
                devices = (screen.devices.filterNot {
                    // An entry is replaced if it matches the guid and port, or the host, port and
                    // network; the new device is appended last.
                    it.sameServer(value.guid, value.port) ||
                        (it.host == value.host && it.port == value.port && it.network == value.network)
                } + value),
                favorites = favorites,
            )
        }
    }
}
