/*
 * Renders the title area: the fixed app name on the home page, and on other pages the login's
 * display name with a smaller second line showing either a shares label or the current share name.
 */
package com.cymerel.app

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.text.style.TextOverflow

internal class EzScreenHeader(
    private val state: State<ScreenState>,
) {
    @Composable
    operator fun invoke() {
        Column {
            // A null login or null display name leaves the title empty, and a long title is cut to
            // one line with an ellipsis.
            Text(
                text = if (state.value.page == "home") "cymeRel" else state.value.login?.displayName ?: "",
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            if (state.value.page != "home") {
                Text(
                    if (state.value.page == "shares") "共享文件夹" else state.value.share,
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
