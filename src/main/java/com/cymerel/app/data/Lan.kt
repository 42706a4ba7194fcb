package com.cymerel.app.data

import android.net.Network

/** 一段局域网:所在网络、标识及其地址列表。 */
data class Lan(val network: Network, val key: String, val addresses: List<String>)
