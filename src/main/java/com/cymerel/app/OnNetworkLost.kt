/*
 * Rescans when the network is lost, but only while Home is visible.
 */
package com.cymerel.app

internal fun onNetworkLost(model: MainViewModel) {
    if (model.visible && model.state.value.page == "home") model.scan()
}
