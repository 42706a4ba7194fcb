/*
 * Drives the whole app screen: network discovery, choosing a device or favorite, SMB login, share
 * and folder browsing, and queuing transfers. All visible data lives in one ScreenState held in a
 * state flow and changed only by copy updates, while one-shot texts go out through a separate
 * shared flow. Long actions run through work, which cancels the previous job and tags the new one
 * with a number from generation. Scans and anonymous probes keep their own counters, so a
 * late-finishing old coroutine cannot undo newer state. A connection normally goes resolveDevice,
 * then connectDevice, then login, then loadDirectory, and each directory load re-authenticates
 * against the GUID recorded at login.
 */
package com.cymerel.app

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.net.Uri
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.cymerel.app.core.Credentials
import com.cymerel.app.core.Device
import com.cymerel.app.core.Entry
import com.cymerel.app.core.Favorite
import com.cymerel.app.core.Login
import com.cymerel.app.core.Target
import com.cymerel.app.core.childPath
import com.cymerel.app.core.friendlyError
import com.cymerel.app.core.parentLocation
import com.cymerel.app.core.renamed
import com.cymerel.app.transfer.TransferTask
import com.hierynomus.msdtyp.AccessMask
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(application: Application) : AndroidViewModel(application) {
    val app = application as EzApp
    private val _state = MutableStateFlow(ScreenState())
    val state: MutableStateFlow<ScreenState> get() = _state
    /**
     * The extra buffer lets tryEmit from non-suspending callers succeed while up to eight messages
     * are still waiting for a slow collector; past that, tryEmit returns false and the text is
     * dropped.
     */
    private val _events = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val events: MutableSharedFlow<String> get() = _events
    /** 一次性提示，供界面显示为 snackbar。 */
    val messages: Flow<Message> get() = _events.map { Message(it) }

    class Message(val message: String, val undo: (() -> Unit)? = null)

    /**
     * Uses tryEmit, so it can be called outside a coroutine without suspending.
     */
    fun notify(text: String, long: Boolean = false) {
        _events.tryEmit(text)
    }

    /** Android 13 起发送传输通知需要运行时授权。 */
    val needsNotificationPermission: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            app.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED

    /** 应用是否在前台。 */
    internal var visible = false
    /**
     * Kept so that scan and stopScan can cancel the running discovery job.
     */
    private var scanner: Job? = null
    /** 取消不会立即结束旧扫描；只有最新一轮扫描结束时才清除扫描状态。 */
    private var scanGeneration = 0

    /** 从设备发起连接时记录其 GUID，手动输入时为空；用户输入凭据登录时据此校验服务器。 */
    internal var credentialExpectedGuid = ""

    /** 匿名提示只属于当前凭据弹窗；换设备或关闭提示后，旧匿名探测即使返回也不得连接。 */
    private var anonymousProbe: Job? = null
    /**
     * checkAnonymous passes the current value to runAnonymousCheck as its request number, and
     * cancelAnonymous raises it, so an older probe's number no longer matches.
     */
    internal var anonymousGeneration = 0
    /**
     * connectAnonymous refuses to connect while this is empty and passes it to login as the
     * expected server GUID.
     */
    internal var anonymousGuid = ""

    /**
     * Raises the generation before cancelling and clears both the GUID and anonymousTarget, so
     * connectAnonymous stays blocked until a newer probe fills them again.
     */
    private fun cancelAnonymous() {
        anonymousGeneration++
        anonymousProbe?.cancel()
        anonymousGuid = ""
        _state.update { it.copy(anonymousTarget = null) }
    }

    fun checkAnonymous(target: Target?) {
        cancelAnonymous()
        // A null target only clears the previous probe.
        val current = target ?: return
        // Probes only while the credential dialog is open for the same host; otherwise the cleared
        // state is left as it is.
        if (_state.value.credentialTarget?.host != current.host) return
        val request = anonymousGeneration
        anonymousProbe = viewModelScope.launch { runAnonymousCheck(request, this@MainViewModel, current) }
    }

    fun connectAnonymous(target: Target, remember: Boolean) {
        // Connects only if the dialog's target is still the one the probe offered and a GUID was
        // recorded; the GUID is copied before cancelAnonymous empties it.
        if (_state.value.anonymousTarget != target || anonymousGuid.isEmpty()) return
        val guid = anonymousGuid
        cancelAnonymous()
        work { login(target, Credentials.anonymous(), remember, guid) }
    }

    /** 回到前台且停留在首页时重新扫描；退到后台时停止发现。 */
    fun foreground(active: Boolean) {
        // Coming back on any page other than home only records visibility and does not start a
        // scan.
        visible = active
        if (active && _state.value.page == "home") {
            scan()
        } else if (!active) {
            stopScan()
        }
    }

    fun stopScan() {
        // The raised counter makes the cancelled scan's finally block see a mismatch, so it leaves
        // the scanning flag to this call.
        scanGeneration++
        scanner?.cancel()
        _state.update { it.copy(scanning = false) }
    }

    /**
     * Example: scan A gets request 1, then scan B gets request 2 and cancels A; when A's finally
     * runs late, 1 differs from 2, so B's scanning flag stays true.
     */
    fun scan() {
        scanner?.cancel()
        val request = ++scanGeneration
        scanner = viewModelScope.launch {
            try {
                val saved = app.store.devices()
                val favorites = app.store.favorites()
                // Saved devices and favorites are published before discovery starts, so the list
                // shows something while results stream in.
                _state.update { it.copy(devices = saved, scanning = true, message = "", favorites = favorites) }
                app.discovery.scan(saved).collect(MainViewModelScanCollector(this@MainViewModel))
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                _state.update { it.copy(message = error.message ?: "无法扫描网络") }
            } finally {
                if (request == scanGeneration) {
                    _state.update { it.copy(scanning = false) }
                }
            }
        }
    }

    private var operation: Job? = null
    private val cm = application.getSystemService(ConnectivityManager::class.java)
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            viewModelScope.launch {
                // Queued transfers are resumed first; the suspending emit then waits for buffer
                // space rather than dropping the notice.
                app.transfers.resumeQueued()
                onNetworkAvailable(this@MainViewModel)
                _events.emit("网络已恢复，继续传输")
            }
        }
        override fun onLost(network: Network) {
            viewModelScope.launch { onNetworkLost(this@MainViewModel); _events.emit("网络已断开，传输将在恢复后继续") }
        }
    }

    /**
     * Registered once per view model with an empty request, so callbacks fire for networks of any
     * kind.
     */
    init {
        // 回调持有 ViewModel，在 onCleared 中注销。
        cm.registerNetworkCallback(NetworkRequest.Builder().build(), networkCallback)
    }

    override fun onCleared() {
        cm.unregisterNetworkCallback(networkCallback)
        super.onCleared()
    }
    /**
     * Raised by work for each new operation and by back when it cancels one; the value is passed
     * to MainViewModelWork with the block.
     */
    internal var generation = 0

    /**
     * Busy is set and the old message and diagnostic are cleared before launching, and only the
     * newest job is kept in operation.
     */
    private fun work(block: suspend () -> Unit) {
        operation?.cancel()
        val request = ++generation
        _state.update { it.copy(busy = true, message = "", diagnostic = "") }
        operation = viewModelScope.launch { MainViewModelWork(block, this@MainViewModel, request).run() }
    }

    /**
     * Clears any pending rebind so it cannot be applied to an unrelated connection.
     */
    fun select(device: Device) {
        pendingFavoriteRebind = null
        stopScan()
        work { connectDevice(resolveDevice(device)) }
    }

    /**
     * 连接前确认设备地址仍指向同一台电脑；原地址不可用时按 GUID 重新扫描查找新地址。
     */
    private suspend fun resolveDevice(device: Device): Device {
        val network = app.discovery.lan()?.key ?: "manual"
        // Prefers an online entry that isSameServer matches on the current network, for example
        // the same computer seen by discovery at a new host, and falls back to the given device.
        val candidate =
            _state.value.devices
                .firstOrNull { isSameServer(it, device) && it.network == network && it.online }
                ?: device
        // A 2-second probe; runCatching turns any failure, including a GUID mismatch, into null so
        // the code falls through to a rescan.
        val fresh = withContext(Dispatchers.IO) {
            runCatching {
                app.engine.open(Target(candidate.host, candidate.port), timeoutSeconds = 2).use { link ->
                    // 已知 GUID 时，该地址上的服务器必须是同一台电脑。
                    if (device.guid.isNotEmpty() && device.guid != link.guid) throw IllegalStateException("GUID_CHANGED")
                    candidate.copy(guid = link.guid, network = network, online = true)
                }
            }.getOrNull()
        }
        // On success the entry is stored with the live GUID and current network key and becomes
        // the connection target.
        if (fresh != null) {
            app.store.discovered(fresh)
            return fresh
        }
        // Without a known GUID there is nothing to match scan results against, so the user gets an
        // error instead.
        if (device.guid.isEmpty()) error("无法连接此设备，请确认电脑已开机")

        _events.tryEmit("正在重新查找设备地址…")
        // firstOrNull stops collecting at the first scan result with the same GUID, which ends the
        // scan; if the flow completes with no match, an error is raised.
        val resolved =
            app.discovery.scan(app.store.devices()).firstOrNull { candidate ->
                // 只接受 GUID 与原设备相同的扫描结果。
                candidate.guid == device.guid
            } ?: error("没有找到原来的设备，请确认在同一局域网后刷新；电脑重启后可从附近设备重新连接，或在收藏菜单中重新关联设备")
        app.store.discovered(resolved)
        return resolved
    }

    /**
     * Records the device GUID for the credential dialog, then tries saved credentials; if none are
     * saved it opens the dialog and returns normally, so work ends without an error.
     */
    private suspend fun connectDevice(current: Device, share: String = "", path: String = "") {
        val target = Target(current.host, current.port, share, path)
        credentialExpectedGuid = current.guid
        val saved = runCatching { app.store.saved(current) }.getOrNull()
        if (saved == null) {
            _state.update { value -> value.copy(credentialTarget = target) }
            return
        }
        try {
            login(target, saved.credentials, true, current.guid)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // 保存的凭据无法登录时，改为请用户输入凭据。
            _state.update { value -> value.copy(credentialTarget = target) }
            // Rethrown after the dialog is opened, so work still reports why the saved login
            // failed.
            throw error
        }
    }

    /**
     * Builds a Device from the favorite's stored fields so it goes through the same address
     * resolution, then opens the favorite's share and path.
     */
    fun openFavorite(favorite: Favorite) {
        pendingFavoriteRebind = null
        stopScan()
        work {
            val resolved = resolveDevice(
                Device(favorite.host, favorite.port, favorite.deviceName, favorite.guid, favorite.network, saved = true)
            )
            connectDevice(resolved, share = favorite.share, path = favorite.path)
        }
    }

    /**
     * 重新关联收藏时记录收藏 id；目录加载成功后把该收藏关联到新的登录。
     */
    private var pendingFavoriteRebind: String? = null

    /**
     * The favorite id is stored only after resolveDevice succeeds inside the job, and
     * loadDirectory consumes it once the folder loads.
     */
    fun rebindFavorite(favorite: Favorite, device: Device) {
        stopScan()
        work {
            val resolved = resolveDevice(device)
            pendingFavoriteRebind = favorite.id
            connectDevice(resolved, share = favorite.share, path = favorite.path)
        }
    }

    /**
     * Ignored unless logged in, on the browser page and idle; the state snapshot taken here is
     * what gets toggled.
     */
    fun toggleFavorite() {
        val current = _state.value
        val login = current.login
        if (login == null || current.page != "browser" || current.busy) return
        viewModelScope.launch { MainViewModelToggleFavorite(current, this@MainViewModel, login).run() }
    }

    /**
     * Favorites are read back from the store after removal so the screen matches what is stored.
     */
    fun removeFavorite(favorite: Favorite) = viewModelScope.launch {
        app.store.removeFavorite(favorite.id)
        val favorites = app.store.favorites()
        _state.update { it.copy(favorites = favorites) }
    }

    /**
     * A parse failure only shows a message; on success the expected GUID is cleared so a typed
     * address is not checked against a previously chosen device.
     */
    fun manual(input: String) {
        try {
            val target = Target.parse(input)
            pendingFavoriteRebind = null
            credentialExpectedGuid = ""
            stopScan()
            _state.update { it.copy(credentialTarget = target, message = "") }
        } catch (error: Exception) {
            _state.update { it.copy(message = friendlyError(error)) }
        }
    }

    fun dismissCredentials() {
        pendingFavoriteRebind = null
        cancelAnonymous()
        _state.update { it.copy(credentialTarget = null) }
    }

    /**
     * Uses the GUID left by connectDevice, or the empty value set by manual, which skips the
     * server check.
     */
    fun authenticate(target: Target, credentials: Credentials, remember: Boolean) {
        cancelAnonymous()
        work { login(target, credentials, remember, credentialExpectedGuid) }
    }

    /**
     * Share listing may fail without failing the login: the list is then empty and enumRestricted
     * is set, so the user can type a share name. The display name comes from a discovered device
     * with the same GUID, else the host, and the result is built inside the use blocks so the
     * connection and session close before state changes.
     */
    private suspend fun login(
        target: Target,
        credentials: Credentials,
        remember: Boolean,
        expectedGuid: String = "", // 期望的服务器 GUID，为空时不校验
    ) {
        val result = withContext(Dispatchers.IO) {
            app.engine.open(target).use { connection ->
                connection.authenticate(credentials, expectedGuid).use { session ->
                    val shares = runCatching { app.engine.shares(session) }
                    val guid = connection.guid
                    val network = app.discovery.lan()?.key ?: "manual"
                    val name =
                        _state.value.devices
                            .firstOrNull { it.guid == connection.guid }
                            ?.name ?: target.host
                    val login = Login(target, credentials, guid, network, name)
                    Triple(login, shares.getOrElse { emptyList() }, shares.isFailure)
                }
            }
        }
        val login = result.first
        app.store.save(login, remember)
        _state.update {
            it.copy(
                page = "shares", login = login, remember = remember, enumRestricted = result.third,
                shares = result.second, share = "", path = "", entries = emptyList(), credentialTarget = null, message = ""
            )
        }
        // A target that already names a share goes straight into that folder instead of stopping
        // on the share list.
        if (target.share.isNotEmpty()) loadDirectory(login, target.share, target.path)
    }

    fun share(input: String) = work {
        val login = requireNotNull(_state.value.login)
        val url = if (input.startsWith("smb://", true)) input else "smb://${login.target.host}:${login.target.port}/${input.replace('\\', '/')}"
        val target = Target.parse(url)
        // Hosts are compared ignoring case; a path on another server or port is rejected.
        if (!target.host.equals(login.target.host, true) || target.port != login.target.port)
            throw IllegalArgumentException("请输入当前服务器的共享路径")
        if (target.share.isEmpty()) throw IllegalArgumentException("请输入共享名")
        loadDirectory(login, target.share, target.path)
    }

    fun folder(entry: Entry) = work {
        val current = _state.value
        val login = requireNotNull(current.login)
        loadDirectory(login, current.share, childPath(current.path, entry.name))
    }

    /** 在当前目录新建文件夹，重名时按 renamed 编号。 */
    fun createFolder() = work {
        val current = _state.value
        val login = requireNotNull(current.login)
        withContext(Dispatchers.IO) {
            app.engine.open(login.target).use { connection ->
                connection.authenticate(login.credentials, login.guid).use { session ->
                    app.engine.disk(session, current.share).use { disk ->
                        var name = "新建文件夹"
                        var number = 1
                        // Checks both folder and file names; number starts at 1 and is raised
                        // before each call, so the first alternative asked of renamed is 2, then
                        // 3, and so on.
                        while (app.engine.folderExists(disk, childPath(current.path, name)) || app.engine.fileExists(disk, childPath(current.path, name))) name = renamed("新建文件夹", ++number)
                        disk.mkdir(childPath(current.path, name))
                    }
                }
            }
        }
        // Reloads the listing so the new folder appears.
        loadDirectory(login, current.share, current.path)
    }

    /**
     * Home rescans; browser clears cached thumbnails, reloads and bumps previewRevision; any other
     * page logs in again at the server root with the stored GUID, and does nothing when not logged
     * in.
     */
    fun refresh() {
        val current = _state.value
        if (current.page == "home") {
            scan()
            return
        }
        if (current.page == "browser") {
            work {
                app.thumbnails.clear()
                val login = requireNotNull(current.login)
                loadDirectory(login, current.share, current.path)
                _state.update { it.copy(previewRevision = it.previewRevision + 1) }
            }
            return
        }
        val login = current.login
        if (login != null) work {
            login(
                login.target.copy(share = "", path = ""), login.credentials, current.remember,
                expectedGuid = login.guid
            )
        }
    }

    private suspend fun loadDirectory(login: Login, share: String, path: String) {
        // The pending id is taken and cleared before listing, so it is used at most once; if
        // listing throws, it is lost rather than retried.
        val rebind = pendingFavoriteRebind.also { pendingFavoriteRebind = null }
        val entries =
            withContext(Dispatchers.IO) {
                // Yields the entries paired with a read-only flag, which is true when the share's
                // maximal access lacks FILE_ADD_FILE.
                app.engine.open(login.target).use { connection ->
                    // 每次列目录都重新认证，并校验服务器 GUID 与登录时一致。
                    connection.authenticate(login.credentials, login.guid).use { session ->
                    app.engine.disk(session, share).use { disk -> app.engine.list(disk, path) to (AccessMask.FILE_ADD_FILE !in disk.treeConnect.maximalAccess) }
                    }
                }
            }
        // The stored login keeps the share but an empty path, so it remembers the share and not
        // the folder.
        val saved = login.copy(target = login.target.copy(share = share, path = ""))
        app.store.save(saved, _state.value.remember)
        if (rebind != null) app.store.rebindFavorite(rebind, login)
        val favorites = app.store.favorites()
        _state.update {
            it.copy(
                page = "browser", share = share, path = path, entries = entries.first, readOnly = entries.second,
                favorites = favorites, message = ""
            )
        }
    }

    fun back() {
        pendingFavoriteRebind = null
        val current = _state.value
        // While an operation runs, back cancels it and raises generation instead of navigating.
        if (current.busy) {
            operation?.cancel()
            generation++
            _state.update { it.copy(busy = false) }
            return
        }
        // parentLocation gives the page and path to return to; any page other than browser or
        // shares drops the login and goes home, rescanning only when the app is in the foreground.
        val parent = parentLocation(current.page, current.path)
        when (parent.first) {
            "browser" -> work { loadDirectory(requireNotNull(current.login), current.share, parent.second) }
            "shares" -> _state.update { it.copy(page = "shares", path = "", entries = emptyList(), message = "") }
            else -> { _state.update { it.copy(page = "home", login = null, message = "") }
                if (visible) scan() }
        }
    }

    /**
     * The task takes the current share and folder, the login's GUID and the entry size as its
     * total.
     */
    fun download(entry: Entry) {
        val current = _state.value
        val login = current.login ?: return
        app.transfers.enqueue(
            TransferTask(name = entry.name, upload = false, login = login, share = current.share, path = current.path, guid = login.guid, total = entry.size)
        )
        _events.tryEmit("已加入下载")
    }

    fun upload(uris: List<Uri>, destination: ScreenState) {
        // 上传目标在调用时固定，不随之后的导航变化。
        val login = destination.login ?: return
        // Runs on the IO dispatcher with the destination fixed at call time.
        viewModelScope.launch(Dispatchers.IO) { MainViewModelUpload(uris, this@MainViewModel, destination, login).run() }
    }

    /**
     * Rescans on the home page so the device list is rebuilt from the cleared store.
     */
    fun clearSaved() = viewModelScope.launch {
        app.store.clear()
        app.thumbnails.clear()
        _events.emit("已清除保存的设备与凭据")
        if (_state.value.page == "home") scan()
    }
}
