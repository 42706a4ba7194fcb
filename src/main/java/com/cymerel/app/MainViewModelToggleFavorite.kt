/*
 * Toggles the favorite for the current share and path under a login, then reloads favorites into
 * the state and reports the outcome.
 */
package com.cymerel.app

import com.cymerel.app.core.Login
import kotlinx.coroutines.flow.update

internal class MainViewModelToggleFavorite(
    private val screen: ScreenState,
    private val model: MainViewModel,
    private val login: Login,
) {
    suspend fun run() {
        val favorited =
            screen.favorites.any {
                it.matches(login, screen.share, screen.path)
            }
        model.app.store.toggleFavorite(login, screen.share, screen.path)
        val favorites = model.app.store.favorites()
        model.state.update { it.copy(favorites = favorites) }
        model.events.emit(if (favorited) "已取消收藏" else "已收藏到首页")
    }
}
