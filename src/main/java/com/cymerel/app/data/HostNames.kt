package com.cymerel.app.data

import android.net.Network

import com.cymerel.app.core.NetbiosName

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

import kotlin.random.Random

// 反查机器名(主机名):向目标的 137 端口发 NetBIOS 查询并解析回包。失败返回 null。
fun computerName(network: Network, host: String): String? = runCatching {
    DatagramSocket().use { s ->
        network.bindSocket(s)
        s.connect(InetAddress.getByName(host), 137)
        // Without a reply within 800 ms, receive throws and the result is null.
        s.soTimeout = 800
        // Random transaction id in 0..65535, also passed to parse.
        val tid = Random.nextInt(0x10000)
        val req = NetbiosName.query(tid)
        s.send(DatagramPacket(req, req.size))
        val buf = ByteArray(4096)
        val pkt = DatagramPacket(buf, buf.size)
        s.receive(pkt)
        // Only the bytes actually received.
        NetbiosName.parse(buf.copyOf(pkt.length), tid)
    }
}.getOrNull()
