/*
 * Button callback that opens a dropdown by setting its shared flag true.
 */
package com.cymerel.app

import androidx.compose.runtime.MutableState

internal class OpenMenuAction(private val menu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { menu.value = true }
}
