/*
 * Renders the main SMB client screen from MainViewModel state. EzScreen collects the model's
 * screen state, its transfer task list and any pending file conflict as lifecycle-aware state. It
 * passes them to Home, Shares, CredentialsSheet and the transfer sheet, along with callbacks that
 * lead back to model methods. A set of local flags decides which dialog or sheet is open. The
 * screen reports foreground and background to the model, turns the model's one-shot messages into
 * snackbars with an optional undo, and moves the NavHost between "home", "shares" and "browser" whenever
 * state.page changes. Small helpers format byte sizes, transfer progress and transfer state
 * labels.
 */
package com.cymerel.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.rememberNavController
import com.cymerel.app.core.Credentials
import com.cymerel.app.core.Device
import com.cymerel.app.core.Favorite
import com.cymerel.app.core.Target
import com.cymerel.app.transfer.ConflictChoice
import com.cymerel.app.transfer.TransferState
import com.cymerel.app.transfer.TransferTask
import java.util.Locale

/** 应用入口：先过隐私同意，再显示主界面；不同意则关闭。 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MaterialTheme { PrivacyGate(decline = ::finish) { EzScreen() } } }
    }
}

/**
 * Turns a byte count into text in steps of 1024 with one decimal place. For example, 1536 gives
 * 1.5 KB, and 5 * 1024^3 gives 5.0 GB. Units stop at TB, so larger values grow as TB numbers, such
 * as 2048.0 TB.
 */
fun bytes(value: Long): String {
    // A negative count means the size is unknown, and the caller gets that text instead of a
    // number.
    if (value < 0) return "大小未知"
    // Values under 1024 are shown as whole bytes with no decimal part.
    if (value < 1024) return "$value B"
    val units = listOf("KB", "MB", "GB", "TB")
    // Starts from KB. For 1048576, size is 1024.0, the loop divides once and sets index 1, and the
    // result is 1.0 MB.
    var size = value / 1024.0
    var index = 0
    // The index < lastIndex check keeps index inside units, so TB is the largest unit ever picked.
    while (size >= 1024.0 && index < units.lastIndex) { size /= 1024.0; index++ }
    // The default locale sets the decimal separator, so the same value may print as 1.5 or 1,5
    // depending on the device.
    return "%.1f %s".format(Locale.getDefault(), size, units[index])
}

// Asks for the notification permission on Android 13+ before work that posts progress notifications.
fun notifyPermission(
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
) {
    // POST_NOTIFICATIONS is a runtime permission only from API 33. Older devices skip the
    // request, and devices that already granted it see no prompt.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    ) launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
}

/**
 * Root composable that connects the model to every UI piece on the screen. Flags that open dialogs
 * use rememberSaveable, so an open dialog survives rotation and activity recreation. The overflow
 * menu flag and the upload target use plain remember and reset on recreation.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EzScreen(model: MainViewModel = viewModel()) {
    // Collection with the lifecycle stops below STARTED, so a screen in the background does not
    // recompose for state updates.
    val screenState = model.state.collectAsStateWithLifecycle()
    val state by screenState
    // The transfer list feeds both the bottom-bar badge and the transfer sheet.
    val tasks by model.app.transfers.tasks.collectAsStateWithLifecycle()
    // A non-null value is an unanswered conflict and keeps the conflict dialog on screen until
    // answer is called.
    val conflict by model.app.transfers.conflict.collectAsStateWithLifecycle()
    // Each of these saveable flags controls exactly one dialog or sheet further down in this
    // function.
    val manualState = rememberSaveable { mutableStateOf(false) }
    var manual by manualState
    var sheet by rememberSaveable { mutableStateOf(false) }
    var overwriteNote by rememberSaveable { mutableStateOf(false) }
    val privacyState = rememberSaveable { mutableStateOf(false) }
    var privacy by privacyState
    val shareHelpState = rememberSaveable { mutableStateOf(false) }
    var shareHelp by shareHelpState
    val openShareState = rememberSaveable { mutableStateOf(false) }
    var openShare by openShareState
    val confirmState = rememberSaveable { mutableStateOf(false) }
    var confirm by confirmState
    val aboutState = rememberSaveable { mutableStateOf(false) }
    var about by aboutState
    // Not saved, so after recreation the overflow menu always starts closed.
    val compactMenuState = remember { mutableStateOf(false) }
    var compactMenu by compactMenuState
    // Snapshot of the screen state taken when Upload is tapped. Picked files go to the folder that
    // was shown at that moment, even if state changes while the picker is open. After recreation
    // it is null again, and the picker result is then dropped by the let below.
    var uploadTarget by remember { mutableStateOf<ScreenState?>(null) }
    val snackbarHost = remember { SnackbarHostState() }
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The result is ignored, so uploads, scans and connections go ahead whether or not the user
    // grants the permission.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // OpenMultipleDocuments may return several URIs, or none if the user cancels. The list is
    // handed to model.upload as it is, together with the snapshotted target.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        uploadTarget?.let { model.upload(uris, it) }
    }

    // Keyed on the lifecycle object, so a new lifecycle owner gets a fresh observer and the old
    // one is removed by onDispose.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) {
                // ON_START and ON_STOP are mapped to true and false. Other lifecycle events do not
                // change the model's foreground flag.
                model.foreground(true)
            } else if (event == Lifecycle.Event.ON_STOP) {
                model.foreground(false)
            }
        }
        // addObserver replays events up to the current state, so foreground(true) can arrive twice
        // in a row. The model's foreground must accept repeated values.
        lifecycle.addObserver(observer)
        // Marks the screen as foreground right away if the lifecycle is already STARTED when the
        // effect runs.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            model.foreground(true)
        }
        // Runs when the screen leaves composition or the lifecycle changes. After that the model
        // is never left marked as foreground.
        ForegroundDisposable(lifecycle, observer, model)
    }
    // Runs for as long as this model is in use. showSnackbar suspends until the snackbar is
    // dismissed, so messages appear one at a time, in the order they were sent.
    LaunchedEffect(model) {
        model.messages.collect { message ->
            val result = snackbarHost.showSnackbar(
                message = message.message,
                actionLabel = "撤销".takeIf { message.undo != null },
                withDismissAction = true,
                duration = if (message.undo == null) SnackbarDuration.Short else SnackbarDuration.Long,
            )
            // Only a message with an undo gets the action, and its callback runs only when the user
            // taps it. Messages with an undo stay on screen longer.
            if (result == SnackbarResult.ActionPerformed) message.undo?.invoke()
        }
    }
    // The NavHost in EzScreenBody has "home", "shares" and "browser".
    val navController = rememberNavController()
    // Keyed on state.page alone, so navigation happens only when the page value actually changes.
    LaunchedEffect(state.page) {
        // This is null before the graph is set, and then no navigation happens.
        val current = navController.currentDestination?.route
        // Navigation happens only when the current route is one of the three and the new page is
        // also one of them.
        if (current in listOf("home", "shares", "browser")) {
            if (state.page == "home" || state.page == "shares" || state.page == "browser") navController.navigate(state.page) {
                // Popping back to "home" while saving state keeps the stack at most two entries
                // deep, home plus the page shown. The list state of the popped destination is kept for
                // later.
                popUpTo("home") { saveState = true }
                // launchSingleTop stops the same destination from being pushed twice. restoreState
                // brings back the scroll state that saveState kept.
                launchSingleTop = true
                restoreState = true
            }
        }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { EzScreenHeader(screenState)() },
                navigationIcon = { EzScreenBackButton(model, screenState)() },
                actions = {
                    if (state.login != null && state.page == "browser" && !state.readOnly) {
                        // New-folder action appears only on the browser page of a writable share.
                        IconButton(onClick = model::createFolder, enabled = !state.busy) {
                            Icon(Icons.Filled.CreateNewFolder, "新建文件夹")
                        }
                    }
                    if (state.login != null && state.page == "browser") {
                        val login = state.login!!
                        IconButton(onClick = ToggleFavoriteAction(model), enabled = !state.busy) {
                            StarIconContent(state.favorites.any { it.matches(login, state.share, state.path) })()
                        }
                    }
                    if (state.login != null) {
                        // Refresh stays enabled while a load is in progress, even though busy
                        // would otherwise disable it.
                        IconButton(
                            onClick = model::refresh,
                            enabled = !state.busy || state.scanning,
                        ) { Icon(Icons.Filled.Refresh, "刷新") }
                    }
                    // Each item closes the menu before it acts, so the menu is gone before any
                    // dialog opens.
                    Box {
                        IconButton(onClick = { compactMenu = true }) {
                            Icon(Icons.Filled.MoreVert, contentDescription = "更多")
                        }
                        DropdownMenu(
                            expanded = compactMenu,
                            onDismissRequest = { compactMenu = false },
                        ) {
                            DropdownMenuItem(
                                text = { Text("网络发现") },
                                onClick = {
                                    compactMenu = false
                                    model.scan()
                                },
                            )
                            EzScreenMenuItems(manualState, openShareState, shareHelpState, privacyState, confirmState, context, aboutState, compactMenuState, screenState)(this)
                            DropdownMenuItem(
                                text = { Text("删除或覆盖") },
                                onClick = {
                                    compactMenu = false
                                    overwriteNote = true
                                },
                            )
                        }
                    }
                },
            )
        },
        bottomBar = {
            BottomAppBar {
                // Opens the transfer sheet. The badge shows while any task is not in a final
                // state, meaning QUEUED, PREPARING, RUNNING or FINALIZING.
                TextButton(onClick = { sheet = true }) {
                    BadgedBox(
                        badge = {
                            if (tasks.any { it.state !in setOf(
                                    TransferState.COMPLETED,
                                    TransferState.FAILED,
                                    TransferState.CANCELLED,
                                    TransferState.INTERRUPTED,
                                ) }) Badge()
                        },
                    ) { Text("传输") }
                }
            }
        },
        snackbarHost = {
            SnackbarHost(snackbarHost) { data ->
                Snackbar(data, contentColor = MaterialTheme.colorScheme.inverseOnSurface)
            }
        },
        floatingActionButton = {
            if (state.page == "browser" && !state.readOnly) {
                ExtendedFloatingActionButton(
                    text = { Text("上传") },
                    icon = { Icon(Icons.Filled.CloudUpload, null) },
                    onClick = {
                        notifyPermission(context, permission)
                        uploadTarget = state
                        picker.launch(arrayOf("*/*"))
                    },
                    expanded = true,
                    modifier = Modifier.semantics { contentDescription = "上传文件" },
                )
            }
        },
    ) { padding -> EzScreenBody(navController, screenState, model, manualState, context, permission)(padding) }
    // Active only on the home page during busy work, where back goes to model.back. In every other
    // case, back goes to the NavHost or the activity.
    BackHandler(state.page == "home" && state.busy) { model.back() }
    // The dialog closes itself right after handing the text to the model. InputDialog only lets
    // non-blank text through.
    if (manual) InputDialog("手动连接", "IP、主机名或 smb://电脑/共享/路径", { manual = false }) {
        model.manual(it)
        manual = false
    }
    // Sends a share name or SMB path to model.share, then closes.
    if (openShare) InputDialog("打开其他共享", "共享名或 SMB 路径", { openShare = false }) {
        model.share(it)
        openShare = false
    }
    if (shareHelp) SharingHelp { shareHelp = false }
    if (privacy) PrivacyDialog { privacy = false }
    // About shows what the app already says about itself: who provides it and the version date.
    if (about) AlertDialog(
        onDismissRequest = { about = false },
        title = { Text("关于 cymeRel") },
        text = { Text(privacyText.substringBefore("\n\n") + "\n\n" + privacyText.substringAfterLast("\n\n")) },
        confirmButton = { TextButton({ about = false }) { Text("关闭") } },
    )
    // The sheet stays on screen while the model holds a credentialTarget. Dismissing it goes
    // through the model, so the model must clear that target.
    state.credentialTarget?.let {
        CredentialsBottomSheet(
            it,
            state.busy,
            state.message,
            DismissCredentialsAction(model),
            AuthenticateAction(model),
            state.anonymousTarget,
            CheckAnonymousAction(model),
            ConnectAnonymousAction(model),
        )
    }
    // The transfer sheet gets the model, context and permission launcher so its own actions can
    // ask for the notification permission.
    if (sheet) ModalBottomSheet(onDismissRequest = { sheet = false }) {
        SheetContent(tasks, model, context, permission, screenState)
    }
    conflict?.let { request ->
        var apply by remember(request.id) { mutableStateOf(false) }
        // One dialog per pending conflict. The apply flag is keyed on request.id, so the checkbox
        // starts unchecked for every new conflict. Dismissing the dialog sends SKIP without
        // passing the remember flag.
        AlertDialog(
            onDismissRequest = { model.app.transfers.answer(ConflictChoice.SKIP) },
            title = { Text("目标文件已存在") },
            text = {
                Column {
                    // Long names are cut to two lines so the action buttons stay visible.
                    Text(request.name, style = MaterialTheme.typography.bodyMedium, maxLines = 2)
                    Spacer(Modifier.height(8.dp))
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        // When checked, the choice goes to answer as apply, so the transfer side
                        // can reuse it for the rest of the batch.
                        Checkbox(apply, { apply = it })
                        Text("记住本批次选择")
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { model.app.transfers.answer(ConflictChoice.OVERWRITE, apply) }) {
                    Text("覆盖")
                }
            },
            dismissButton = {
                Row {
                    // Resume, keep-both (sent as RENAME) and skip each pass the same apply flag as
                    // overwrite.
                    TextButton(onClick = { model.app.transfers.answer(ConflictChoice.RESUME, apply) }) {
                        Text("断点续传")
                    }
                    TextButton(onClick = { model.app.transfers.answer(ConflictChoice.RENAME, apply) }) {
                        Text("保留两者")
                    }
                    TextButton(onClick = { model.app.transfers.answer(ConflictChoice.SKIP, apply) }) {
                        Text("跳过")
                    }
                }
            },
        )
    }
    // Information only. The single button just closes the dialog.
    if (overwriteNote) AlertDialog(
        onDismissRequest = { overwriteNote = false },
        title = { Text("删除或覆盖") },
        text = { Text("删除、覆盖及覆盖上传不可执行。可重命名或另存到其他位置，不会静默提权。") },
        confirmButton = { TextButton({ overwriteNote = false }) { Text("知道了") } },
    )
    // Local data is cleared only through the confirm button. Dismissing the dialog or tapping
    // cancel only lowers the flag.
    if (confirm) AlertDialog(
        onDismissRequest = { confirm = false },
        title = { Text("清空本地数据") },
        text = {
            Text(
                "这会移除收藏和最近连接，取消传输，清空传输记录。修改状态将立即持久化并尽快同步到云备份；" +
                    "电脑端的已同步配置和临时文件不会被静默删除。本操作不可恢复。",
            )
        },
        confirmButton = {
            TextButton({
                // clearSaved runs before the flag is cleared, and the dialog closes on the next
                // recomposition.
                model.clearSaved()
                confirm = false
            }) { Text("我确认清空") }
        },
        dismissButton = { TextButton({ confirm = false }) { Text("取消") } },
    )
}

/**
 * Lazy list with favorites first, then saved computers, then discovered computers, then a hint
 * when nothing was found, then scan and manual-connect buttons. It also shows a rebind dialog for
 * one favorite at a time. Every card and button is disabled while state.busy is true.
 */
@Composable
fun Home(
    state: ScreenState,
    select: (Device) -> Unit,
    manual: () -> Unit,
    scan: () -> Unit,
    openFavorite: (Favorite) -> Unit,
    removeFavorite: (Favorite) -> Unit,
    rebindFavorite: (Favorite, Device) -> Unit,
) {
    // Favorite picked from the item menu for rebinding. It is not saved, so the dialog closes
    // after recreation.
    var rebindTarget by remember { mutableStateOf<Favorite?>(null) }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { }
        if (state.favorites.isNotEmpty()) {
            item { }
            // Keys get a "favorite:" prefix so they cannot clash with the device identity keys in
            // the same LazyColumn. The list throws on duplicate keys, and animateItem depends on
            // stable keys.
            items(state.favorites, key = { "favorite:${it.id}" }) { favorite ->
                var menu by remember { mutableStateOf(false) }
                // Tapping the card opens the favorite. The menu button beside it handles rebinding
                // and removal.
                Card(
                    onClick = { openFavorite(favorite) },
                    enabled = !state.busy,
                    modifier = Modifier.animateItem(),
                    colors = CardDefaults.cardColors(MaterialTheme.colorScheme.secondaryContainer),
                ) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Column(
                            Modifier
                                .weight(1f)
                                .padding(14.dp)
                                .semantics(mergeDescendants = true) {
                                    // Merged description, so a screen reader announces the name
                                    // and the tap hint together.
                                    contentDescription = "收藏 ${favorite.title}，点按打开"
                                },
                        ) {
                            Text(favorite.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // Shows whether the favorite keeps its password or asks for one on
                            // every connection.
                            Text(
                                if (favorite.rememberPassword) "密码已由 Android Keystore 保护" else "每次连接需要重新输入密码",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // Each row has its own menu state, which lives in the item's remember
                        // scope.
                        Box {
                            IconButton(onClick = { menu = true }) {
                                Icon(Icons.Filled.MoreVert, "收藏 ${favorite.title} 的操作")
                            }
                            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                                DropdownMenuItem(
                                    text = { Text("重新绑定") },
                                    onClick = {
                                        menu = false
                                        rebindTarget = favorite
                                    },
                                )
                                // Removal is handed straight to the caller, with no confirmation
                                // step here.
                                DropdownMenuItem(
                                    text = { Text("删除收藏") },
                                    onClick = {
                                        menu = false
                                        removeFavorite(favorite)
                                    },
                                )
                            }
                        }
                    }
                }
            }
        }
        // Two passes over the devices, saved first and then discovered. A group and its heading
        // appear only when the group has at least one device.
        listOf(true, false).forEach { saved ->
            val group = state.devices.filter { it.saved == saved }
            if (group.isNotEmpty()) {
                item {
                    Text(
                        if (saved) "收藏电脑" else "发现到的电脑",
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.semantics { heading() },
                    )
                }
                // Keys use device.identity. Identities must be unique across both groups and must
                // not start with the favorite prefix, or LazyColumn will throw.
                items(group, key = { it.identity }) { device ->
                    val target = device.path?.let(::parseDirectSmbPath)
                    Card(
                        onClick = { select(device) },
                        enabled = !state.busy,
                        modifier = Modifier.animateItem(),
                    ) {
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .padding(14.dp)
                                .semantics(mergeDescendants = true) {
                                    contentDescription = "${if (device.saved) "已收藏电脑" else "电脑"} ${device.name}，点按查看共享"
                                },
                        ) {
                            Text(device.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                            Spacer(Modifier.height(4.dp))
                            // Target is null when the device has no path or when
                            // parseDirectSmbPath returns null. Host and port are always passed as
                            // well.
                            Text(
                                directSmbLocation(target, device.host, device.port),
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
            }
        }
        // With no devices, the text depends on whether a search is still loading.
        if (state.devices.isEmpty()) item {
            Text(
                if (state.scanning) {
                    "正在搜索同一 Wi-Fi 下的 SMB 电脑…"
                } else {
                    "未发现自动设备，可使用手动连接。发现不成功时，安卓13及以下使用最近共享。"
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Always shown last, even when devices are listed.
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "首次连接时，安卓将询问本地“附近设备”权限。",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Both buttons are disabled while busy, so a new scan or connection cannot start
                // during running work.
                Button(onClick = scan, modifier = Modifier.fillMaxWidth(), enabled = !state.busy) { Text("重新搜索") }
                OutlinedButton(onClick = manual, modifier = Modifier.fillMaxWidth(), enabled = !state.busy) { Text("手动连接电脑") }
            }
        }
    }
    // The match is looked up by the favorite's deviceId against device.identity, not by name. With
    // no deviceId or no match, the dialog shows only text and cancel, and the favorite stays as it
    // was.
    rebindTarget?.let { favorite ->
        AlertDialog(
            onDismissRequest = { rebindTarget = null },
            title = { Text("重新绑定收藏") },
            text = {
                val matching = favorite.deviceId?.let { id ->
                    state.devices.firstOrNull { it.identity == id }
                }
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("可尝试重新绑定当前发现的同名电脑；若未匹配，收藏不会被删除。")
                    if (matching != null) {
                        // Rebinding closes the dialog in the same click, so the same favorite
                        // cannot be rebound twice.
                        TextButton(
                            onClick = {
                                rebindFavorite(favorite, matching)
                                rebindTarget = null
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .semantics(mergeDescendants = true) {
                                    // The description includes the host and port, so screen reader
                                    // users can tell which address the favorite will move to.
                                    contentDescription = "重新绑定 ${favorite.title} 到 ${matching.host}:${matching.port}"
                                },
                        ) { Text("重新绑定到 ${matching.host}") }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { rebindTarget = null }) { Text("取消") }
            },
        )
    }
}

/**
 * Lists share names from the state. When the server blocks share listing, or returns no shares, it
 * shows a note and a button that opens InputDialog to enter a share or SMB path by hand. Every
 * entry goes to open as a plain string.
 */
@Composable
fun Shares(state: ScreenState, open: (String) -> Unit) {
    // Saveable, so the manual-entry dialog stays open after rotation.
    var dialog by rememberSaveable { mutableStateOf(false) }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(20.dp)) {
        if (state.enumRestricted) item { }
        if (!state.enumRestricted && state.shares.isEmpty()) item { }
        // Share names are the keys, so two shares with the same name would break the lazy list.
        items(state.shares, key = { it }) { share ->
            Card(
                onClick = { open(share) },
                enabled = !state.busy,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 10.dp)
                    .animateItem(),
            ) {
                Row(
                    Modifier.padding(16.dp).semantics(mergeDescendants = true) {
                        contentDescription = "共享 $share，点按打开"
                    },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Filled.Folder, null)
                    Spacer(Modifier.width(14.dp))
                    Text(share, style = MaterialTheme.typography.titleMedium)
                }
            }
        }
        // The restricted note wins over the empty note when both apply. Either way, the entry
        // button follows the note.
        if (state.enumRestricted || state.shares.isEmpty()) item {
            Text(
                if (state.enumRestricted) {
                    "该电脑限制共享枚举。请输入共享名或完整 smb:// 路径。"
                } else {
                    "未发现可显示的共享。"
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Button(
                onClick = { dialog = true },
                modifier = Modifier.padding(top = 12.dp),
                enabled = !state.busy,
            ) { Text("输入共享") }
        }
    }
    // The dialog closes right after open is called with the entered text.
    if (dialog) InputDialog("打开共享", "共享名或 SMB 路径", { dialog = false }) { open(it); dialog = false }
}

/**
 * Centered placeholder with an icon in a rounded tinted box, a title and body text. The icon has
 * no content description, so screen readers read only the two texts.
 */
@Composable
fun EmptyMessage(title: String, text: String, icon: ImageVector) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Surface(shape = RoundedCornerShape(24.dp), color = MaterialTheme.colorScheme.secondaryContainer) {
            EmptyMessageIcon(icon)
        }
        Text(title, style = MaterialTheme.typography.titleMedium)
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Single-line text dialog. Confirm is enabled only for non-blank text, and the text is passed on
 * untrimmed. The caller is responsible for closing the dialog in dismiss and confirm.
 */
@Composable
fun InputDialog(title: String, label: String, dismiss: () -> Unit, confirm: (String) -> Unit) {
    // Saved across recreation, so typed text survives rotation while the dialog is open.
    var value by rememberSaveable { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = dismiss,
        title = { Text(title) },
        text = { OutlinedTextField(value, { value = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text(label) }) },
        confirmButton = { TextButton({ confirm(value) }, enabled = value.isNotBlank()) { Text("确定") } },
        dismissButton = { TextButton(dismiss) { Text("取消") } },
    )
}

/**
 * Bottom sheet for connecting to a target, either with a username, password and optional domain,
 * or anonymously. The user can edit the share and port. canonicalTarget is the target with the
 * edited values, and it exists only when the port is valid. It is sent to checkAnonymous on every
 * change and used by every connect action. The remember flag says whether the connection should be
 * saved as a favorite.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CredentialsSheet(
    target: Target,
    busy: Boolean,
    error: String,
    dismiss: () -> Unit,
    connect: (Target, Credentials, Boolean) -> Unit,
    anonymousTarget: Target?,
    checkAnonymous: (Target?) -> Unit,
    connectAnonymous: (Target, Boolean) -> Unit,
) {
    // Username, domain, port and share are keyed on the target, so they reset when a different
    // target opens the sheet.
    var username by rememberSaveable(target) { mutableStateOf("") }
    // The password uses plain remember, not rememberSaveable. It is never written into saved
    // instance state and is lost on recreation.
    var password by remember(target) { mutableStateOf("") }
    // Not keyed on the target, so the anonymous and save choices carry over when the target
    // changes while the sheet stays composed.
    var anonymous by rememberSaveable { mutableStateOf(false) }
    var passwordVisible by remember { mutableStateOf(false) }
    // Saving defaults to on.
    var remember by rememberSaveable { mutableStateOf(true) }
    var domain by rememberSaveable(target) { mutableStateOf("") }
    // Starts from the target's port. For example, 445 shows as "445".
    var portInput by rememberSaveable(target) { mutableStateOf(target.port.toString()) }
    var shareInput by rememberSaveable(target) { mutableStateOf(target.share) }
    // Null unless the port parses to 1..65535. "445" with share " docs " gives a copy with port
    // 445 and share "docs". "0", "70000" and "" give null. A blank share is allowed and becomes
    // "".
    val canonicalTarget = portInput.toIntOrNull()
        ?.takeIf { it in 1..65535 }
        ?.let { target.copy(port = it, share = shareInput.trim()) }
    // Needs not busy, a valid port, and anonymous mode or a non-blank username. An empty password is allowed.
    val canConnect = !busy && canonicalTarget != null && (anonymous || username.isNotBlank())
    // Relaunches on every change of the canonical target, so each edit that changes the port or
    // share sends a new check, and the earlier run is cancelled. No check is sent while the port
    // is invalid.
    LaunchedEffect(canonicalTarget) { canonicalTarget?.let(checkAnonymous) }
    // When the sheet leaves composition, or its target changes, checkAnonymous(null) clears any
    // anonymous check in progress.
    DisposableEffect(target) {
        onDispose {
            checkAnonymous(null)
        }
    }
    // The sheet cannot be dismissed while busy, so a running connection keeps its sheet.
    ModalBottomSheet(
        onDismissRequest = { if (!busy) dismiss() },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        // Returns silently unless canConnect holds, as the Connect button does. The keyboard Done
        // action calls this directly.
        fun submit() {
            val resolved = canonicalTarget?.takeIf { canConnect } ?: return
            if (anonymous) {
                connectAnonymous(resolved, remember)
            } else {
                connect(resolved, Credentials(username, password, domain), remember)
                // The password is cleared right after it is handed to connect, so the field is
                // empty if the sheet stays open, for example after a failure.
                password = ""
            }
        }
        Column(
            Modifier
                .fillMaxWidth()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Uses the share name as the title when the target has no name.
            Text("连接 ${target.host.ifBlank { target.share }}", style = MaterialTheme.typography.titleLarge)
            // The preview uses the share being edited, so it follows each keystroke. The port used
            // is the target's original one.
            Text(
                directSmbLocation(target, shareOverride = shareInput),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                "凭据直接使用 SMB。应用不会记录或上传您的共享内容，仅为正常连接保存必要信息。",
                style = MaterialTheme.typography.bodySmall,
            )
            OutlinedTextField(shareInput, { shareInput = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("共享") })
            // Keeps only digits and at most five characters, so values top out at 99999. The field
            // shows an error when it is empty or out of range. For example, "99999" is an error
            // and "445" is not.
            OutlinedTextField(
                portInput,
                { value -> portInput = value.filter(Char::isDigit).take(5) },
                Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text("端口") },
                isError = portInput.toIntOrNull()?.let { it !in 1..65535 } ?: true,
                supportingText = { Text("端口会在使用凭据前验证") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
            )
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Checkbox(anonymous, { anonymous = it })
                Text("使用匿名 / 来宾连接")
            }
            // Anonymous mode replaces the username, password and domain fields with one connect
            // button.
            if (anonymous) {
                // Disabled while busy or while the port is invalid. The label compares
                // canonicalTarget with anonymousTarget. If they are equal, it offers to update and
                // connect. If they differ only in share, it offers the other share: a check on
                // port 445 share "a" against an edit to share "b" matches after the copy.
                // Otherwise it offers to check and connect.
                TextButton({ canonicalTarget?.let { connectAnonymous(it, remember) } }, Modifier.fillMaxWidth(), enabled = !busy && canonicalTarget != null) {
                    Text(
                        if (anonymousTarget == canonicalTarget) {
                            "更新匿名共享并连接"
                        } else if (anonymousTarget?.copy(share = canonicalTarget?.share.orEmpty()) == canonicalTarget) {
                            "匿名连接其他共享"
                        } else {
                            "检查并连接"
                        },
                    )
                }
            } else {
                OutlinedTextField(username, { username = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("用户名") })
                // The trailing icon switches masking on and off. The Done key submits straight
                // away.
                OutlinedTextField(
                    password,
                    { password = it },
                    Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { Text("密码") },
                    trailingIcon = {
                        IconButton({ passwordVisible = !passwordVisible }) {
                            Icon(
                                if (passwordVisible) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                                if (passwordVisible) "隐藏密码" else "显示密码",
                            )
                        }
                    },
                    visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { submit() }),
                )
                OutlinedTextField(domain, { domain = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("网络域（可选）") })
            }
            // The hint text depends on the mode: anonymous mode saves only the anonymous
            // connection, and credential mode stores the password.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Checkbox(remember, { remember = it })
                Column(Modifier.weight(1f)) {
                    Text("保存收藏")
                    Text(
                        if (anonymous) "只保存匿名连接，失败凭据不会保存" else "密码储存到 Android Keystore",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // Whatever non-blank message the caller passes in is shown here as an error box.
            if (error.isNotBlank()) Surface(
                Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                color = MaterialTheme.colorScheme.errorContainer,
                contentColor = MaterialTheme.colorScheme.onErrorContainer,
            ) { Text(error, Modifier.padding(12.dp)) }
            // Cancel and Connect share the width equally. Both are disabled while busy.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(
                    dismiss,
                    Modifier
                        .weight(1f)
                        .semantics(mergeDescendants = true) { contentDescription = "取消连接 ${target.host}" },
                    enabled = !busy,
                ) { Text("取消") }
                Button(
                    ::submit,
                    Modifier
                        .weight(1f)
                        .semantics(mergeDescendants = true) {
                            contentDescription = if (anonymous) {
                                "匿名连接 ${target.host}"
                            } else {
                                "连接 ${target.host}"
                            }
                        },
                    enabled = canConnect,
                ) { Text("连接") }
            }
        }
    }
}

/**
 * Shows a bar that fills to done/total when the total is known. For a task in PREPARING or
 * FINALIZING, or with a total of 0 or less, it shows a moving bar with no fill level, which also
 * avoids dividing by zero.
 */
@Composable
fun TaskProgress(task: TransferTask) {
    if (task.total > 0 && task.state != TransferState.PREPARING && task.state != TransferState.FINALIZING) {
        // The progress lambda is read at draw time. The fraction is clamped, so done 150 of total
        // 100 shows as full rather than overflowing.
        LinearProgressIndicator({ (task.done.toDouble() / task.total).toFloat().coerceIn(0f, 1f) }, Modifier.fillMaxWidth())
    } else LinearProgressIndicator(Modifier.fillMaxWidth())
}

/**
 * Maps every TransferState to its label. Because this is a when expression over the enum, a new
 * state will not compile until it gets a branch here.
 */
fun stateLabel(state: TransferState): String = when (state) {
    TransferState.QUEUED -> "排队中"
    TransferState.PREPARING -> "准备中"
    TransferState.RUNNING -> "传输中"
    TransferState.FINALIZING -> "正在确认完成"
    TransferState.COMPLETED -> "已完成"
    TransferState.FAILED -> "失败"
    TransferState.CANCELLED -> "已取消"
    TransferState.INTERRUPTED -> "已中断"
}
