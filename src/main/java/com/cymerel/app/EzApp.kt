/*
 * Holds app-wide services, each built lazily on first access; discovery, transfers and thumbnails
 * all share the one SmbEngine instance.
 */
package com.cymerel.app

import android.app.Application
import com.cymerel.app.core.SmbEngine
import com.cymerel.app.data.DeviceStore
import com.cymerel.app.data.Discovery
import com.cymerel.app.data.Thumbnails
import com.cymerel.app.transfer.TransferQueue

class EzApp : Application() {
    val engine: SmbEngine by lazy { SmbEngine() }
    val store: DeviceStore by lazy { DeviceStore(this) }
    val discovery: Discovery by lazy { Discovery(this, engine) }
    val transfers: TransferQueue by lazy { TransferQueue(this, engine) }
    val thumbnails: Thumbnails by lazy { Thumbnails(engine) }

    override fun onCreate() {
        super.onCreate()
        // Reading instance before this assignment runs throws
        // UninitializedPropertyAccessException, since it is lateinit.
        instance = this
    }

    companion object {
        lateinit var instance: EzApp
    }
}
