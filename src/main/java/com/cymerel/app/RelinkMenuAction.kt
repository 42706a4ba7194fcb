/*
 * Menu callback that closes the dropdown and then publishes its favorite to the shared relink
 * state, where observers handle it.
 */
package com.cymerel.app

import androidx.compose.runtime.MutableState
import com.cymerel.app.core.Favorite

internal class RelinkMenuAction(
    private val favorite: Favorite,
    private val menu: MutableState<Boolean>,
    private val relink: MutableState<Favorite?>,
) : () -> Unit {
    override fun invoke() {
        menu.value = false
        relink.value = favorite
    }
}
