/*
 * Renders one row of a lazy list of transfers from an index, in the four-argument form that a lazy
 * list's item content takes. invoke receives the LazyItemScope, index, Composer and change flags
 * and passes them straight to the content lambda, which reads items[index] as a TransferTask. The
 * row shows the task's name, a status line, progress and any error. Below these it shows action
 * buttons chosen by the task's state and direction. The buttons hand the shared vm, context,
 * notification permission launcher and screen state to action objects that do the work.
 */
package com.cymerel.app

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.cymerel.app.transfer.TransferState
import com.cymerel.app.transfer.TransferTask

/**
 * Every element reached through invoke must be a TransferTask; any other value makes the cast in
 * content throw ClassCastException.
 */
class ItemsItemContent(
            private val items: List<Any?>,
            private val vm: MainViewModel,
            private val context: Context,
            private val notificationPermission: ManagedActivityResultLauncher<String, Boolean>,
            private val state: State<ScreenState>
        ) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
            // One row of the transfer list; compiled into the Composer-threaded form that invoke hands off to
            private val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
                val t = items[index] as TransferTask
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(24.dp, 12.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = t.name,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.titleMedium
                    )
                    // For an active task this reads label · done / total · speed/s, with each size
                    // formatted by bytes; otherwise the speed segment is left off.
                    Text(
                        stateLabel(t.state) + " · " + bytes(t.done) + " / " + bytes(t.total) +
                                (if (t.active) " · " + bytes(t.speed) + "/s" else ""),
                        style = MaterialTheme.typography.bodySmall
                    )
                    // Progress is drawn only while the task is active.
                    if (t.active) TaskProgress(t)
                    // An empty error string hides the error line.
                    if (t.error.isNotEmpty()) Text(
                        t.error,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                    Row(verticalAlignment = Alignment.Top) {
                        // Pause is offered for every active task except one in FINALIZING, and
                        // tapping it runs CancelTransferAction for that task.
                        if (t.active && t.state != TransferState.FINALIZING) {
                            TextButton(onClick = CancelTransferAction(vm, t)) {
                                Text(stringResource(R.string.pause))
                            }
                        }
                        // Resume appears only for the three ended states FAILED, INTERRUPTED and
                        // CANCELLED.
                        if (t.state in setOf(
                                TransferState.FAILED,
                                TransferState.INTERRUPTED,
                                TransferState.CANCELLED
                            )
                        ) {
                            // The permission request is launched and not awaited, so resume runs
                            // at once whatever the user answers. needsNotificationPermission is
                            // false below API 33, where POST_NOTIFICATIONS is no runtime permission.
                            TextButton(onClick = {
                                if (BuildConfig.FLAVOR == "play" && vm.needsNotificationPermission)
                                    notificationPermission.launch(android.Manifest.permission.POST_NOTIFICATIONS)
                                RetryTransferAction(vm, t, context, notificationPermission, state)()
                            }) {
                                Text(stringResource(R.string.resume))
                            }
                        }
                        // Install, Share and Open each require a completed download, so a
                        // completed upload shows none of these three buttons.
                        if (t.state == TransferState.COMPLETED && !t.upload) {
                            // Each tap checks canInstall again; without install permission it asks
                            // for it and posts the allow_install message instead of installing.
                            TextButton(onClick = {
                                if (canInstall(context, t))
                                    installTransfer(context, t, vm)
                                else {
                                    // Installing is not attempted after the request, so the user
                                    // has to tap Install again, which repeats the canInstall
                                    // check.
                                    requestInstallPermission(context)
                                    vm.notify(
                                        EzApp.instance.getString(R.string.allow_install),
                                        true
                                    )
                                }
                            }) {
                                Text(stringResource(R.string.install))
                            }
                        }
                        if (t.state == TransferState.COMPLETED && !t.upload) {
                            // Share and Open hand the task to ShareFileAction and OpenFileAction,
                            // which are built anew each time the row recomposes.
                            TextButton(onClick = ShareFileAction(t, context, vm)) {
                                Text(stringResource(R.string.share))
                            }
                        }
                        if (t.state == TransferState.COMPLETED && !t.upload) {
                            TextButton(onClick = OpenFileAction(context, t, vm)) {
                                Text(stringResource(R.string.open))
                            }
                        }
                    }
                }
                HorizontalDivider(Modifier.padding(horizontal = 24.dp))
            }

            /**
             * Runs for each index the lazy list composes, passing composer and changed through
             * unchanged so the row composes inside the caller's composition.
             */
            @Suppress("UNCHECKED_CAST")
            override fun invoke(
                scope: LazyItemScope,
                index: Int,
                composer: Composer,
                changed: Int
            ) {
                // A composable lambda is a ComposableLambda; Kotlin's checked cast to Function4 rejects it.
                (content as ComposableLambda).invoke(scope, index, composer, changed)
            }
        }
