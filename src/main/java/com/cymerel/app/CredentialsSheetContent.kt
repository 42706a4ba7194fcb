/*
 * Renders a bottom-sheet login form for one target host and turns its fields into a connect
 * request. CredentialsBottomSheet holds every field as state, derives the effective target from
 * the port and share fields, and passes the state holders into CredentialsSheetContent, which
 * reads and writes them and calls back connect or connectAnonymous. The effective target drives
 * both the anonymous check and whether the buttons are enabled, so a port outside 1..65535 blocks
 * connecting until it is corrected.
 */
package com.cymerel.app

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

import com.cymerel.app.core.Credentials
import com.cymerel.app.core.Target

/**
 * Keeps no state of its own: the MutableState fields are shared with CredentialsBottomSheet, so
 * edits made here recompose the sheet and change the effective target it computes. Plain values
 * such as error and busy are fixed per instance, and the sheet builds a new instance on each
 * recomposition.
 */
internal class CredentialsSheetContent(
    private val target: Target,
    private val error: String,
    private val user: MutableState<String>,
    private val password: MutableState<String>,
    private val advanced: MutableState<Boolean>,
    private val domain: MutableState<String>,
    private val port: MutableState<String>,
    private val share: MutableState<String>,
    private val effectiveTarget: Target?,
    private val anonymousTarget: Target?,
    private val busy: Boolean,
    private val connectAnonymous: (Target, Boolean) -> Unit,
    private val rememberDevice: MutableState<Boolean>,
    private val connect: (Target, Credentials, Boolean) -> Unit,
    private val passwordVisible: MutableState<Boolean>,
) {
    /**
     * Content is a member extension on ColumnScope, so a caller needs both this instance and a
     * ColumnScope receiver. That is why the sheet calls it through run inside the ModalBottomSheet
     * lambda.
     */
    @Composable
    fun ColumnScope.Content() {
        // imePadding comes before verticalScroll so the scroll viewport shrinks above the
        // keyboard. The paddings after it apply inside the scrolled content, and
        // animateContentSize smooths the height change when the error row or the advanced fields
        // appear.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 0.dp)
                .padding(bottom = 24.dp)
                .animateContentSize(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = "连接 ${target.host}",
                style = MaterialTheme.typography.headlineSmall,
            )
            Text(
                text = "使用电脑的 Windows 本地账户或 NAS 账户",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            // An empty error string drops the row entirely instead of leaving a blank line.
            if (error.isNotEmpty()) {
                Text(
                    text = error,
                    color = MaterialTheme.colorScheme.error,
                )
            }
            OutlinedTextField(
                value = user.value,
                onValueChange = { user.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = {
                    Text("用户名 / user@domain")
                },
                singleLine = true,
            )
            // The password may stay empty, because only the username is checked when enabling
            // Connect. Masking follows the shared passwordVisible state.
            OutlinedTextField(
                value = password.value,
                onValueChange = { password.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = {
                    Text("密码（可留空，以空密码尝试）")
                },
                trailingIcon = {
                    PasswordVisibilityToggle(visible = passwordVisible)
                },
                visualTransformation = if (passwordVisible.value) {
                    VisualTransformation.None
                } else {
                    PasswordVisualTransformation()
                },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                singleLine = true,
            )
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Checkbox(
                    checked = rememberDevice.value,
                    onCheckedChange = { rememberDevice.value = it },
                )
                Text("记住此设备和凭据")
            }
            TextButton(
                onClick = { advanced.value = !advanced.value },
                enabled = true,
            ) {
                AdvancedOptionsLabel(advanced = advanced)
            }
            // Collapsing this section does not clear the fields, so their domain, port and share
            // values still feed the effective target and the credentials.
            if (advanced.value) {
                OutlinedTextField(
                    value = domain.value,
                    onValueChange = { domain.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("域（可选，如账户属于 Windows 域）") },
                    singleLine = true,
                )
                // Port is free text. A value such as "abc" or "0" makes the effective target null,
                // which hides the anonymous button and disables Connect.
                OutlinedTextField(
                    value = port.value,
                    onValueChange = { port.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("端口") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
                OutlinedTextField(
                    value = share.value,
                    onValueChange = { share.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("共享名（可选，留空列出全部）") },
                    singleLine = true,
                )
            }
            // effective is null whenever the port field is not a number in 1..65535.
            val effective = effectiveTarget
            // Anonymous access is only offered when the resolved target is the anonymous one.
            if (effective != null && anonymousTarget == effective) {
                // Both connect paths pass the current rememberDevice choice along with the target.
                TextButton(
                    onClick = { connectAnonymous(effective, rememberDevice.value) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp),
                    enabled = !busy,
                ) {
                    AnonymousLabel()
                }
            }
            Button(
                onClick = {
                    if (effective != null) {
                        // The username is sent untrimmed and the domain may be an empty string.
                        // Port and share travel in the effective target, not in the credentials.
                        connect(
                            effective,
                            Credentials(
                                username = user.value,
                                password = password.value,
                                domain = domain.value,
                            ),
                            rememberDevice.value,
                        )
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp),
                enabled = !busy && user.value.isNotBlank() && effective != null,
            ) {
                ConnectButtonLabel(busy = busy)
            }
        }
    }
}

/**
 * 登录弹层：表单状态在此持有，端口有效时得出实际目标并据此检测匿名访问；离开或换目标时取消检测。
 */
@Composable
internal fun CredentialsBottomSheet(
    target: Target,
    busy: Boolean,
    error: String,
    dismiss: () -> Unit,
    connect: (Target, Credentials, Boolean) -> Unit,
    anonymousTarget: Target?,
    checkAnonymous: (Target?) -> Unit,
    connectAnonymous: (Target, Boolean) -> Unit,
) {
    // Fields keyed on target reset when a different target is shown. user, domain, port and share
    // also survive configuration changes, while password uses remember, so it is neither saved nor
    // restored.
    val user = rememberSaveable(target) { mutableStateOf("") }
    val password = remember(target) { mutableStateOf("") }
    // advanced and rememberDevice are not keyed, so the expanded state and the checkbox carry over
    // between targets.
    val advanced = rememberSaveable { mutableStateOf(false) }
    val domain = rememberSaveable(target) { mutableStateOf("") }
    val port = rememberSaveable(target) { mutableStateOf(target.port.toString()) }
    val share = rememberSaveable(target) { mutableStateOf(target.share) }
    val rememberDevice = rememberSaveable { mutableStateOf(true) }
    val passwordVisible = remember { mutableStateOf(false) }
    // Example: port "445" with share " docs " gives target.copy(port = 445, share = "docs"), while
    // port "70000", "0" or "" gives null. Because copy is used, Target values compare by content,
    // which the anonymous check relies on.
    val effective = port.value.toIntOrNull()?.takeIf { it in 1..65535 }?.let { target.copy(port = it, share = share.value.trim()) }
    // The effect restarts only when effective changes by value, and each restart cancels the
    // previous coroutine. When the key is null, nothing is launched.
    LaunchedEffect(effective) { if (effective != null) CredentialsCheckTask(checkAnonymous, effective)(this) }
    // The dispose step of the returned result runs when target changes or when the sheet leaves
    // composition.
    DisposableEffect(target) { CheckAnonymousOnDispose(checkAnonymous) }
    ModalBottomSheet(
        onDismissRequest = { if (!busy) dismiss() },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        // Arguments are positional and must follow the constructor order. Several parameters share
        // the type MutableState<String>, so swapping two of them would still compile.
        CredentialsSheetContent(
            target, error, user, password, advanced, domain, port, share, effective, anonymousTarget, busy,
            connectAnonymous, rememberDevice, connect, passwordVisible,
        ).run { Content() }
    }
}
