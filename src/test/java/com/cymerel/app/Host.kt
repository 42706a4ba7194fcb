package com.cymerel.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.view.View
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.cymerel.app.core.Credentials
import com.cymerel.app.core.Device
import com.cymerel.app.core.Login
import com.cymerel.app.core.Target
import com.cymerel.stubs.MediaStoreProvider
import com.cymerel.stubs.SoftKeyStore
import java.io.File
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/** The host side of a run: Keystore and media stand-ins, a Wi-Fi LAN, the local Samba, clean app data. */
object Host {
    const val lanKey = "wlan0|192.168.77|32|null"
    lateinit var media: MediaStoreProvider

    fun setUp(lan: Boolean = true): EzApp {
        SoftKeyStore.register()
        SambaHost.start()
        media = Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        val app = ApplicationProvider.getApplicationContext<EzApp>()
        if (lan) lan(app)
        runBlocking { app.store.clear() }
        // The view-model factory is a static made with the first test's Application: drop it.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        return app
    }

    /** A Wi-Fi network whose one address is a /32: the scan sweeps no address and probes saved devices only. */
    private fun lan(context: Context) {
        val cm = shadowOf(context.getSystemService(ConnectivityManager::class.java))
        val network = ShadowNetwork.newInstance(77)
        cm.addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        cm.setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
        cm.setLinkProperties(network, LinkProperties().apply { interfaceName = "wlan0"; addLinkAddress(LinkAddress("192.168.77.2/32")) })
    }

    fun device(saved: Boolean = true) = Device(SambaHost.host, SambaHost.port, SambaHost.name, network = lanKey, saved = saved)
    fun login(password: String = SambaHost.password) =
        Login(Target(SambaHost.host, SambaHost.port), Credentials(SambaHost.user, password), "", lanKey, SambaHost.name)

    /** Saves the Samba as a device on the LAN, under its address, as a login does. */
    fun save(app: EzApp, remember: Boolean = false) = runBlocking {
        val guid = app.engine.open(Target(SambaHost.host, SambaHost.port)).use { it.guid }
        login().copy(guid = guid, displayName = SambaHost.host).also { app.store.save(it, remember) }
    }

    /** Starts the app through the consent dialog. */
    fun AndroidComposeTestRule<*, *>.agree() {
        // PrivacyGate reads the consent on an IO thread, so the dialog may come a moment after the start.
        waitUntil(5_000) { onAllNodesWithText("同意").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("同意").performClick()
        waitUntil(5_000) { onAllNodesWithText("不同意并退出").fetchSemanticsNodes().isEmpty() }
    }

    /** Draws every window of the app (activity and dialogs) into one PNG under target/screens. */
    fun screenshot(name: String) {
        val views = Class.forName("android.view.WindowManagerGlobal").run { getDeclaredField("mRoots").let { f -> f.isAccessible = true; (f.get(getMethod("getInstance").invoke(null)) as List<*>).map { it!!.javaClass.getMethod("getView").invoke(it) as View } } }
        val bitmap = views.maxOf { it.width }.let { Bitmap.createBitmap(it, views.maxOf { v -> v.height }, Bitmap.Config.ARGB_8888) }
        val canvas = Canvas(bitmap)
        views.sortedByDescending { it.width * it.height }.forEach { view ->
            val at = IntArray(2).also(view::getLocationOnScreen)
            canvas.save(); canvas.translate(at[0].toFloat(), at[1].toFloat()); view.draw(canvas); canvas.restore()
        }
        File("target/screens").mkdirs()
        File("target/screens/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
