/*
 * Finds SMB hosts on the current physical LAN and emits them as a cold flow of devices. lan()
 * picks a network and derives a key and a list of candidate addresses from it. scan() then probes
 * three sources: saved devices that carry that key, hosts resolved over mDNS as _smb._tcp, and
 * every candidate address on port 445. Each host:port is probed once, with at most 24 probes
 * running at a time. A host is only emitted after a TCP connect and an SMB open both succeed.
 */
package com.cymerel.app.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import com.cymerel.app.core.Device
import com.cymerel.app.core.SmbEngine
import com.cymerel.app.core.Target
import com.cymerel.app.core.TimedSockets
import com.cymerel.app.core.isPhysicalLan
import com.cymerel.app.core.scanCandidates
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/** 发现局域网 SMB 主机：历史设备、mDNS 的 _smb._tcp 服务以及候选地址扫描，均经 SMB 连接验证。 */
class Discovery(private val context: Context, private val engine: SmbEngine) {
    private val cm = context.getSystemService(ConnectivityManager::class.java)

    /**
     * Returns the first network that passes every check below, or null when none does.
     */
    fun lan(): Lan? = cm.allNetworks.firstNotNullOfOrNull { network ->
        val caps = cm.getNetworkCapabilities(network) ?: return@firstNotNullOfOrNull null
        val isPhysicalLan = isPhysicalLan(
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI),
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET),
            caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN),
        )
        if (!isPhysicalLan) return@firstNotNullOfOrNull null
        val link = cm.getLinkProperties(network) ?: return@firstNotNullOfOrNull null
        // Only the first site-local IPv4 address is used, meaning 10/8, 172.16/12 or 192.168/16.
        val addr = link.linkAddresses.firstOrNull { it.address is Inet4Address && it.address.isSiteLocalAddress } ?: return@firstNotNullOfOrNull null
        val host = addr.address.hostAddress ?: return@firstNotNullOfOrNull null
        val iface = link.interfaceName
        val perInterface = "$iface|${host.substringBeforeLast('.')}|${addr.prefixLength}|${link.routes.firstOrNull { it.isDefaultRoute }?.gateway?.hostAddress}"
        Lan(network, perInterface, scanCandidates(host, addr.prefixLength))
    }

    /**
     * Collecting the flow fails with this error when lan() finds no network.
     */
    fun scan(history: List<Device>): Flow<Device> = channelFlow {
        val lan = lan() ?: error("没有可扫描的 Wi-Fi 或以太网，请连接局域网，也可以手动连接")
        val limit = Semaphore(24)
        val seen = ConcurrentHashMap.newKeySet<String>()
        fun probe(host: String, port: Int, name: String = host) {
            // Duplicates are dropped here, so the first caller's name wins. Saved devices are
            // probed first and pass the host as their name.
            if (!seen.add("$host:$port")) return
            launch(Dispatchers.IO) {
                limit.withPermit {
                    try {
                        // A cheap reachability check with a 500 ms timeout runs before the
                        // costlier SMB open. The socket comes from the chosen network's factory,
                        // so it is bound to that network.
                        lan.network.socketFactory.createSocket().use { socket -> socket.connect(InetSocketAddress(host, port), 500) }
                        ensureActive()
                        val target = Target(host, port)
                        engine.open(target, TimedSockets(lan.network.socketFactory, 700), 2L).use { link ->
                            ensureActive()
                            // A device counts as saved only if both its guid and its network key
                            // match, so the same guid on another LAN is not marked saved.
                            val known = history.firstOrNull { it.guid == link.guid && it.network == lan.key }
                            // The name is chosen in this order: the mDNS service name, then the
                            // saved name, then the host.
                            val friendlyName = name.takeIf { it != host } ?: known?.name ?: host
                            val current = Device(host, port, friendlyName, link.guid, lan.key, online = true, saved = known != null)
                            send(current)
                            // Only probes without a real name look one up. When the lookup
                            // succeeds, the same device is emitted a second time with the new
                            // name.
                            if (name == host) {
                                val discovered = link.probeName() ?: computerName(lan.network, host)
                                if (discovered != null) {
                                    ensureActive()
                                    send(current.copy(name = discovered))
                                }
                            }
                        }
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so that the catch-all below does not swallow
                        // the scope's cancellation.
                        throw e
                    } catch (e: Exception) {
                        // 不可达或非 SMB 主机，忽略
                    }
                }
            }
        }
        history.filter { it.network == lan.key }.forEach { probe(it.host, it.port) }
        val service = context.getSystemService(NsdManager::class.java)
        val listener = object : NsdManager.DiscoveryListener {
            override fun onServiceFound(info: NsdServiceInfo) {
                // Callbacks that arrive after the producer scope has ended are ignored.
                if (!isActive) return
                service.resolveService(
                    info,
                    object : NsdManager.ResolveListener {
                        override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) = Unit
                        override fun onServiceResolved(info: NsdServiceInfo) {
                            val address = info.host
                            if (address != null && isActive && address.isSiteLocalAddress) {
                                address.hostAddress?.let { probe(it, info.port, info.serviceName) }
                            }
                        }
                    },
                )
            }
            override fun onDiscoveryStarted(type: String) = Unit
            override fun onDiscoveryStopped(type: String) = Unit
            override fun onServiceLost(info: NsdServiceInfo) = Unit
            override fun onStartDiscoveryFailed(type: String, errorCode: Int) = Unit
            override fun onStopDiscoveryFailed(type: String, errorCode: Int) = Unit
        }
        // Discovery is only stopped if it actually started. A failed start is swallowed, so the
        // scan goes on with saved devices and candidate addresses alone.
        var discovering = false
        try {
            runCatching {
                service.discoverServices("_smb._tcp.", NsdManager.PROTOCOL_DNS_SD, listener)
                discovering = true
            }
            lan.addresses.forEach { probe(it, 445, name = it) }
            // Keeps the flow open for 12 seconds so mDNS results can arrive. After that, discovery
            // stops, and the flow still waits for probes that are already running.
            delay(12_000)
        } finally {
            if (discovering) runCatching { service.stopServiceDiscovery(listener) }
        }
    }.flowOn(Dispatchers.IO)
}
