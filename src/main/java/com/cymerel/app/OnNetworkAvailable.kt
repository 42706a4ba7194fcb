package com.cymerel.app

internal fun onNetworkAvailable(model: MainViewModel) {
    // Rescan only while the Home screen is visible.
    if (model.visible && model.state.value.page == "home") model.scan()
}
