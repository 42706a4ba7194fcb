/*
 * Callback that hides a dropdown by setting its shared flag false.
 */
package com.cymerel.app

import androidx.compose.runtime.MutableState

internal class CloseMenuAction(private val menu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { menu.value = false }
}
