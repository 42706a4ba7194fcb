/*
 * Icon button that flips the shared visibility flag; the icon and its description show what the
 * next tap will do.
 */
package com.cymerel.app

import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun PasswordVisibilityToggle(visible: MutableState<Boolean>) = IconButton(onClick = { visible.value = !visible.value }) {
    Icon(
        if (visible.value) EzIcons.visibilityOff else EzIcons.visibility,
        if (visible.value) "隐藏密码" else "显示密码",
    )
}
