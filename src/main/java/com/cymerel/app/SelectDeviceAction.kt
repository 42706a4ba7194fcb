/*
 * Binds one device to a selection callback, giving a click handler that takes no arguments.
 */
package com.cymerel.app

import com.cymerel.app.core.Device

internal class SelectDeviceAction(
    private val select: (Device) -> Unit,
    private val device: Device,
) : () -> Unit {
    override fun invoke() = select(device)
}
