/*
 * Shows the file-browser screen. A horizontally scrollable breadcrumb, built from the current
 * share and path, sits above pull-to-refresh content that reads the same screen state. The system
 * back gesture is sent to the view model. All data comes from the shared State<ScreenState>, and
 * the composable only reads it and passes actions on to the model.
 */
package com.cymerel.app

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry

internal class BrowserDestination(
    private val model: MainViewModel,
    private val state: State<ScreenState>,
    private val context: Context,
    private val launcher: ManagedActivityResultLauncher<String, Boolean>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The share name comes first, then the path split on backslashes with empty segments
            // dropped, all joined by spaced slashes. Share "docs" with path "\a\b\" gives "docs  /
            // a  /  b", and an empty path leaves just "docs".
            val label =
                listOf(state.value.share)
                    .plus(state.value.path.split('\\').filter(String::isNotEmpty))
                    .joinToString("  /  ")
            Text(
                label,
                Modifier
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp, vertical = 12.dp),
                MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelLarge,
            )
            // The refresh spinner follows the model's busy flag rather than local state. The
            // refresh callback is remembered per model, so recomposition keeps the same instance.
            PullToRefreshBox(
                isRefreshing = state.value.busy,
                onRefresh = remember(model) { RefreshAction(model) },
                content =
                    @Composable { PullToRefreshContent(state, model, context, launcher) },
            )
        }
        // While this destination is composed, the back gesture is handled here and passed to
        // model.back(). The remembered lambda keeps one callback per model.
        BackHandler(onBack = remember(model) { { model.back() } })
    }
}
