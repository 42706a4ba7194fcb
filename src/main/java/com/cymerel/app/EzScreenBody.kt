/*
 * Lays out the main screen body inside the padding the caller supplies: a progress bar while work
 * is running, an animated message area, and a navigation host that fills the rest. The host holds
 * the home, shares and browser routes. Every route gets the same screen State and view model, so
 * all screens read one shared state and send actions to one model. Only the browser route also
 * gets the context and the notification-permission launcher.
 */
package com.cymerel.app

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable

internal class EzScreenBody(
    private val nav: NavHostController,
    private val state: State<ScreenState>,
    private val model: MainViewModel,
    private val manual: MutableState<Boolean>,
    private val context: Context,
    private val notificationPermission: ManagedActivityResultLauncher<String, Boolean>,
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(padding: PaddingValues) {
        Column(
            Modifier.padding(padding).fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Either a running operation or a scan shows the bar, so both flags must be false for
            // it to disappear.
            if (state.value.busy || state.value.scanning) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            AnimatedVisibility(state.value.message.isNotEmpty()) { MessageContent(state) }
            // weight(1f) gives the host whatever height is left after the bar and message, and
            // "home" is shown first. The graph builder is remembered on all five dependencies, so
            // the graph is rebuilt only when one of them changes.
            NavHost(
                navController = nav,
                startDestination = "home",
                modifier = Modifier.weight(1f),
                builder =
                    remember<NavGraphBuilder.() -> Unit>(state, model, manual, context, notificationPermission) {
                        {
                            composable("home") { HomeDestination(model, manual, state) }
                            composable("shares") { SharesDestination(model, state) }
                            // Each composition of this route builds a new BrowserDestination and
                            // invokes it with the route's animation scope and back stack entry.
                            composable("browser") { BrowserDestination(model, state, context, notificationPermission)(this, it) }
                        }
                    },
            )
        }
    }
}
