/*
 * True when the candidate matches this device's GUID and port.
 */
package com.cymerel.app

import com.cymerel.app.core.Device
import com.cymerel.app.core.sameServer

internal fun isSameServer(candidate: Device, device: Device) =
    candidate.sameServer(device.guid, device.port)
