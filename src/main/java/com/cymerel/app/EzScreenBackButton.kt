/*
 * Renders a back icon button that calls the view model's back(), and only when the screen state's
 * page is anything other than "home".
 */
package com.cymerel.app

import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class EzScreenBackButton(
    private val vm: MainViewModel,
    private val state: State<ScreenState>,
) {
    @Composable
    operator fun invoke() {
        if (state.value.page != "home") {
            IconButton({ vm.back() }) { Icon(EzIcons.arrowBack, contentDescription = "返回") }
        }
    }
}
