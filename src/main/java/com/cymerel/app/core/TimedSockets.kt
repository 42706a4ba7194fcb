/*
 * Wraps a socket factory so each connecting overload creates an unconnected socket, optionally
 * binds it locally, then connects within a timeout in milliseconds.
 */
package com.cymerel.app.core

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket

import javax.net.SocketFactory

class TimedSockets(
    private val base: SocketFactory = SocketFactory.getDefault(),
    private val timeout: Int = 3_000,
) : SocketFactory() {
    override fun createSocket(): Socket = base.createSocket()
    private fun connect(host: InetAddress, port: Int, local: InetAddress? = null, localPort: Int = 0): Socket = base.createSocket().apply {
        // If bind or connect throws, the socket is closed before the exception is rethrown, so
        // failed attempts do not leak sockets.
        runCatching {
            if (local != null) bind(InetSocketAddress(local, localPort))
            connect(InetSocketAddress(host, port), timeout)
        }.onFailure { close() }.getOrThrow()
    }
    /**
     * The host name is resolved here, before connect, so the timeout does not bound the lookup.
     */
    override fun createSocket(host: String, port: Int) = connect(InetAddress.getByName(host), port)
    override fun createSocket(host: InetAddress, port: Int) = connect(host, port)
    override fun createSocket(host: String, port: Int, local: InetAddress, localPort: Int) =
        connect(InetAddress.getByName(host), port, local, localPort)
    override fun createSocket(host: InetAddress, port: Int, local: InetAddress, localPort: Int) =
        connect(host, port, local, localPort)
}
