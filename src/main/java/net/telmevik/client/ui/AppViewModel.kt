package net.telmevik.client.ui

import android.app.Application
import android.content.Context
import android.os.Build
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import net.telmevik.client.VpnApp
import net.telmevik.client.brand.RuntimeBranding
import net.telmevik.client.data.ApiException
import net.telmevik.client.data.InstallIdentity
import net.telmevik.client.data.RefreshResult
import net.telmevik.client.data.VpnNode
import net.telmevik.client.diag.DiagnosticsLog
import net.telmevik.client.vpn.AppAllowList
import net.telmevik.client.vpn.VpnConnectOptions
import net.telmevik.client.vpn.VpnState
import net.telmevik.client.vpn.VpnStatus

/**
 * Owns the whole app state: auth, the node list, the VPN and navigation.
 *
 * It is built on top of the existing [VpnApp] singletons and never reimplements tunnel
 * logic — connecting is `ApiClient.generateConfig` → `VpnEngine.connect`, disconnecting is
 * `VpnEngine.disconnect`.
 */
class AppViewModel(application: Application) : AndroidViewModel(application) {

    internal val app get() = getApplication<VpnApp>()

    private val _ui = MutableStateFlow(UiState())
    val ui: StateFlow<UiState> = _ui.asStateFlow()

    /** Live tunnel state, surfaced directly so the connect button reacts instantly. */
    val vpnStatus: StateFlow<VpnStatus> get() = app.vpnEngine.status

    /**
     * bootstrap() does its work once per ViewModel instance; later calls do nothing.
     */
    private var bootstrapped = false

    /** The activation request in flight, so it can be cancelled if the user gives up. */
    private var activationJob: Job? = null

    /** The connect in flight, so it can be cancelled if the user gives up on it. */
    private var connectJob: Job? = null

    /** When the updater was last asked (elapsed-realtime ms) — bounds the background check. */
    private var lastAutoCheckAt = 0L

    /** Decide where to land the user on a launch: home if a token exists, else activation. */
    fun bootstrap() {
        if (bootstrapped) return
        // Set before the coroutine starts, so a second call made while the first is still running
        // also returns.
        bootstrapped = true
        viewModelScope.launch {
            AppViewModelBootstrapEvictor(this@AppViewModel).run()
            // Honour the persisted diagnostics setting before anything else can be logged.
            DiagnosticsLog.verbose = app.tokenStore.verboseLogging
            _ui.value = _ui.value.copy(
                autoConnect = app.tokenStore.autoConnect,
                verboseLogging = app.tokenStore.verboseLogging,
                reconnectOnBoot = app.tokenStore.reconnectOnBoot,
                splitTunnelExcluded = app.tokenStore.splitTunnelExcludedApps,
                rememberCredentials = app.tokenStore.rememberCredentials,
                prefillPin = app.tokenStore.rememberedPin.orEmpty(),
                prefillUsername = app.tokenStore.rememberedUsername.orEmpty(),
                prefillPassword = app.tokenStore.rememberedPassword.orEmpty(),
            )
            if (app.tokenStore.isLoggedIn) {
                // Read the install identity off the main thread before the first request.
                withContext(Dispatchers.IO) { InstallIdentity.get(app) }
                // Only a definitive rejection clears the session below — a launch with no
                // signal must still open to a working app.
                when (app.api.refresh()) {
                    RefreshResult.VALID -> {
                        _ui.value = _ui.value.copy(screen = Screen.HOME)
                        refreshBranding()
                        loadNodes(app.tokenStore.autoConnect)
                    }
                    RefreshResult.UNREACHABLE -> {
                        // Could not reach the server to refresh. Trust the stored session
                        // rather than sending the user back to activation.
                        DiagnosticsLog.w("AppViewModel", "could not reach the server to refresh; keeping the session")
                        _ui.value = _ui.value.copy(screen = Screen.HOME)
                        refreshBranding()
                        loadNodes(app.tokenStore.autoConnect)
                    }
                    RefreshResult.REJECTED -> {
                        DiagnosticsLog.i("AppViewModel", "session refused by the server; trying remembered credentials")
                        if (!tryRememberedSignIn()) {
                            // The stored session is rejected and there is nothing to fall
                            // back to — clear it but keep any remembered credential so the
                            // auth screen can pre-fill rather than ask from scratch.
                            val keepPin = app.tokenStore.rememberedPin
                            val keepUser = app.tokenStore.rememberedUsername
                            val keepPass = app.tokenStore.rememberedPassword
                            val keepRemember = app.tokenStore.rememberCredentials
                            app.tokenStore.clear()
                            RuntimeBranding.clear(app, app.tokenStore)
                            // Restore the remembered set after the wipe.
                            app.tokenStore.rememberCredentials = keepRemember
                            keepPin?.let { app.tokenStore.rememberedPin = it }
                            keepUser?.let { app.tokenStore.rememberedUsername = it }
                            keepPass?.let { app.tokenStore.rememberedPassword = it }
                            _ui.value = _ui.value.copy(screen = Screen.ACTIVATION)
                        }
                    }
                }
                // Runs after every refresh outcome, including the REJECTED path that ends on
                // activation. It does not run when there is no stored session.
                checkForUpdate()
            } else if (!tryRememberedSignIn()) {
                // No stored session and no remembered credential → fresh activation.
                _ui.value = _ui.value.copy(screen = Screen.ACTIVATION)
            }
        }
    }

    /** Activate with a PIN and apply the branding that comes with it. */
    fun activate(pin: String, remember: Boolean) {
        // Starting a new activation cancels the previous one, so a slower earlier request cannot
        // overwrite the newer result.
        activationJob?.cancel()
        activationJob = viewModelScope.launch {
            _ui.value = _ui.value.copy(loading = true, error = null)
            DiagnosticsLog.i("AppViewModel", "activation requested")
            try {
                // Build.MODEL is a platform field, so "android" stands in when it is null.
                val resp = app.api.activate(pin, Build.MODEL ?: "android")
                DiagnosticsLog.i(
                    "AppViewModel",
                    "activated as ${resp.user.username}" + if (resp.branding != null) " (branded)" else "",
                )
                // Drop the old credential before storing the new one.
                app.tokenStore.rememberCredentials = remember
                app.tokenStore.clearRememberedCredentials()
                if (remember) app.tokenStore.rememberedPin = pin
                RuntimeBranding.apply(app, app.tokenStore, app.api, resp.branding)
                _ui.value = _ui.value.copy(loading = false, screen = Screen.HOME)
                loadNodes()
            } catch (e: ApiException) {
                // A cancelled attempt, given up or replaced by a newer one, reports nothing.
                ensureActive()
                DiagnosticsLog.w("AppViewModel", "activation rejected (${e.status})")
                _ui.value = _ui.value.copy(loading = false, error = activationError(e))
            } catch (e: Exception) {
                ensureActive()
                DiagnosticsLog.e("AppViewModel", "activation failed", e)
                _ui.value = _ui.value.copy(loading = false, error = "Could not reach the server — check your connection and try again")
            }
        }
    }

    /**
     * Statuses other than 401, 403 and 429 show the server's message, or a generic text when it
     * has none.
     */
    private fun activationError(e: ApiException): String = when (e.status) {
        401 -> "Invalid PIN"
        403 -> "This account is inactive or expired — contact your provider"
        429 -> "Too many attempts — wait a minute and try again"
        else -> e.message ?: "Activation failed"
    }

    /** Sign in with a normal username and password instead of an activation PIN. */
    fun login(username: String, password: String, remember: Boolean) {
        activationJob?.cancel()
        activationJob = viewModelScope.launch {
            _ui.value = _ui.value.copy(loading = true, error = null)
            DiagnosticsLog.i("AppViewModel", "password sign-in requested")
            try {
                app.api.login(username.trim(), password)
                DiagnosticsLog.i("AppViewModel", "signed in as ${username.trim()}")
                // Same rotation as a PIN: the new credential replaces any older one wholesale.
                app.tokenStore.rememberCredentials = remember
                app.tokenStore.clearRememberedCredentials()
                if (remember) {
                    app.tokenStore.rememberedUsername = username.trim()
                    app.tokenStore.rememberedPassword = password
                }
                // Pick up per-server branding, if this server serves some.
                runCatching {
                    val branding = app.api.fetchBranding()
                    RuntimeBranding.apply(app, app.tokenStore, app.api, branding)
                }.onFailure { DiagnosticsLog.w("AppViewModel", "branding fetch failed after sign-in; using the baked brand") }
                _ui.value = _ui.value.copy(loading = false, screen = Screen.HOME)
                loadNodes()
            } catch (e: ApiException) {
                ensureActive()
                DiagnosticsLog.w("AppViewModel", "sign-in rejected (${e.status})")
                _ui.value = _ui.value.copy(loading = false, error = loginError(e))
            } catch (e: Exception) {
                ensureActive()
                DiagnosticsLog.e("AppViewModel", "sign-in failed", e)
                _ui.value = _ui.value.copy(loading = false, error = "Could not reach the server — check your connection and try again")
            }
        }
    }

    private fun loginError(e: ApiException): String = when (e.status) {
        401 -> "Incorrect username or password"
        403 -> "This account is inactive or expired — contact your provider"
        429 -> "Too many attempts — wait a minute and try again"
        else -> e.message ?: "Sign-in failed"
    }

    /** Switch between PIN and username sign-in on the activation screen. */
    fun selectLoginMethod(method: LoginMethod) {
        activationJob?.cancel()
        activationJob = null
        _ui.value = _ui.value.copy(loginMethod = method, loading = false, error = null)
    }

    /** Give up on an in-flight activation instead of waiting out a slow connection. */
    fun cancelActivation() {
        DiagnosticsLog.i("AppViewModel", "activation cancelled by the user")
        activationJob?.cancel()
        activationJob = null
        _ui.value = _ui.value.copy(loading = false, error = null)
    }

    /**
     * Re-apply the per-server brand in the background. A failure is logged and
     * changes nothing.
     */
    private fun refreshBranding() {
        viewModelScope.launch {
            runCatching {
                val branding = app.api.fetchBranding()
                RuntimeBranding.apply(app, app.tokenStore, app.api, branding)
            }.onFailure { DiagnosticsLog.w("AppViewModel", "branding refresh failed; keeping the stored brand") }
        }
    }

    /**
     * Try to re-issue a session from the remembered credential, silently. Returns true
     * when a rejected or absent session has been replaced. A transient failure keeps the
     * credential and returns false, so the next launch (or a manual sign-in) still has work
     * to do; only an outright rejection of the credential drops it.
     */
    private suspend fun tryRememberedSignIn(): Boolean {
        val pin = app.tokenStore.rememberedPin
        val user = app.tokenStore.rememberedUsername
        val pass = app.tokenStore.rememberedPassword
        // A remembered sign-in needs either a non-blank PIN or both a non-blank username and
        // password. With neither, nothing is attempted.
        if (pin.isNullOrBlank() && (user.isNullOrBlank() || pass.isNullOrBlank())) return false
        return try {
            // A remembered PIN wins over a remembered username when both are stored.
            if (!pin.isNullOrBlank()) {
                DiagnosticsLog.i("AppViewModel", "signing back in with the remembered PIN")
                val resp = app.api.activate(pin, Build.MODEL ?: "android")
                RuntimeBranding.apply(app, app.tokenStore, app.api, resp.branding)
            } else {
                DiagnosticsLog.i("AppViewModel", "signing back in with the remembered username")
                app.api.login(user!!.trim(), pass!!)
                runCatching {
                    val branding = app.api.fetchBranding()
                    RuntimeBranding.apply(app, app.tokenStore, app.api, branding)
                }.onFailure { DiagnosticsLog.w("AppViewModel", "branding fetch failed after silent sign-in; using the stored brand") }
            }
            DiagnosticsLog.i("AppViewModel", "signed back in with remembered credentials")
            _ui.value = _ui.value.copy(screen = Screen.HOME)
            loadNodes(app.tokenStore.autoConnect)
            true
        } catch (e: ApiException) {
            // Only 401 and 403 drop the credential. 429, server errors and any other status keep
            // it for the next launch.
            if (e.status == 401 || e.status == 403) {
                // The credential itself was rejected (wrong PIN, account inactive or expired).
                // Forget it so it is not retried on every launch, and clear the pre-filled
                // values on the auth screen.
                DiagnosticsLog.w("AppViewModel", "remembered credential rejected (${e.status}); dropping it")
                app.tokenStore.clearRememberedCredentials()
                _ui.value = _ui.value.copy(
                    prefillPin = "", prefillUsername = "", prefillPassword = "",
                )
            } else {
                // Transient: keep the credential and try again next launch.
                DiagnosticsLog.w("AppViewModel", "silent sign-in failed (${e.status}); keeping the credential")
            }
            false
        } catch (e: Exception) {
            // Network stall etc — keep the credential.
            DiagnosticsLog.w("AppViewModel", "silent sign-in failed: ${e.message}; keeping the credential")
            false
        }
    }

    fun logout(context: Context) {
        viewModelScope.launch {
            // A failing disconnect does not stop the logout.
            runCatching { app.vpnEngine.disconnect(context) }
            app.api.logout()
            RuntimeBranding.clear(app, app.tokenStore)
            // The whole UI state goes back to defaults, dropping nodes, selection, usage and
            // update state, not just the screen.
            _ui.value = UiState(screen = Screen.ACTIVATION)
        }
    }

    fun loadNodes(thenAutoConnect: Boolean = false) {
        viewModelScope.launch {
            // The node list reuses the loading flag as its busy indicator, shared with sign-in.
            _ui.value = _ui.value.copy(loading = true, error = null)
            try {
                // Inactive nodes are never offered or preselected.
                val nodes = app.api.listNodes().filter { it.isActive }
                val previouslyPicked = app.tokenStore.lastNodeId
                // Preselection order is the last connected node if it is still listed and active,
                // then the current selection, then the first listed node. The result is null when
                // the list is empty and nothing was selected.
                val preselect = nodes.firstOrNull { it.id == previouslyPicked }
                    ?: _ui.value.selectedNode ?: nodes.firstOrNull()
                _ui.value = _ui.value.copy(
                    loading = false,
                    nodes = nodes,
                    selectedNode = preselect,
                )
                // Auto-connect only when asked and the previously chosen node is still
                // listed, and never while the tunnel is already connected or connecting.
                val engineState = app.vpnEngine.status.value.state
                // CONNECTING counts as up, so a tunnel that is still coming up is not connected
                // twice.
                val alreadyUp = engineState == VpnState.CONNECTED || engineState == VpnState.CONNECTING
                // Auto-connect fires only when the preselected node came from lastNodeId. A
                // fallback to the current selection or the first node never connects on its own.
                if (thenAutoConnect && preselect != null && preselect.id == previouslyPicked) {
                    if (alreadyUp) {
                        DiagnosticsLog.i("AppViewModel", "auto-connect skipped: the tunnel is already ${engineState}")
                    } else {
                        DiagnosticsLog.i("AppViewModel", "auto-connect requested for ${preselect.name}")
                        // This only raises a flag. The UI performs the connect and then calls
                        // autoConnectHandled() to lower it.
                        _ui.value = _ui.value.copy(autoConnectPending = true)
                    }
                }
            } catch (e: Exception) {
                _ui.value = _ui.value.copy(loading = false, error = e.message ?: "Could not load servers")
            }
        }
    }

    fun autoConnectHandled() {
        // Writes only when the flag is set, so repeated calls emit nothing.
        if (_ui.value.autoConnectPending) _ui.value = _ui.value.copy(autoConnectPending = false)
    }

    fun setAutoConnect(enabled: Boolean) {
        app.tokenStore.autoConnect = enabled
        _ui.value = _ui.value.copy(autoConnect = enabled)
    }

    /** The user's opt-in to reconnect on boot. Persists it and applies it to the engine. */
    fun setReconnectOnBoot(context: Context, enabled: Boolean) {
        app.tokenStore.reconnectOnBoot = enabled
        // A failure to apply boot restore is only logged. The preference stays saved and the
        // toggle still shows the new value.
        runCatching { app.vpnEngine.setBootRestore(context, enabled) }
            .onFailure { DiagnosticsLog.w("AppViewModel", "could not apply boot restore: ${it.message}") }
        DiagnosticsLog.i("AppViewModel", if (enabled) "reconnect on boot enabled" else "reconnect on boot disabled")
        _ui.value = _ui.value.copy(reconnectOnBoot = enabled)
    }

    /** Toggle split tunnel for one installed app — exclude it from the VPN, or include it. */
    fun toggleSplitTunnelApp(packageName: String) {
        val next = _ui.value.splitTunnelExcluded.toMutableSet().apply {
            // add() returns false when the package is already present, so the same call removes
            // it. The copy gives the StateFlow a new set rather than mutating the old one.
            if (!add(packageName)) remove(packageName)
        }
        // Persisted before the UI changes; the next connect reads the stored set, not the UI
        // state.
        app.tokenStore.splitTunnelExcludedApps = next
        _ui.value = _ui.value.copy(splitTunnelExcluded = next)
    }

    fun setVerboseLogging(enabled: Boolean) {
        app.tokenStore.verboseLogging = enabled
        // Applied before the log line below, so that message already follows the new setting.
        DiagnosticsLog.verbose = enabled
        DiagnosticsLog.i("AppViewModel", if (enabled) "verbose logging enabled" else "verbose logging disabled")
        _ui.value = _ui.value.copy(verboseLogging = enabled)
    }

    fun selectNode(node: VpnNode) {
        // Picking a node also returns to HOME.
        _ui.value = _ui.value.copy(selectedNode = node, screen = Screen.HOME)
    }

    /**
     * Fetch a profile for the selected node and hand it to the engine, falling back to
     * the cached profile of the same node when the fetch fails.
     */
    fun connect(context: Context) {
        val node = _ui.value.selectedNode
        if (node == null) {
            DiagnosticsLog.w(
                "AppViewModel",
                "connect ignored: no server selected (${_ui.value.nodes.size} known)",
            )
            _ui.value = _ui.value.copy(
                error = if (_ui.value.nodes.isEmpty()) "No servers are available on your account yet"
                else "Choose a server first",
            )
            return
        }
        // A new connect cancels the previous one, so only the latest request reaches the engine.
        connectJob?.cancel()
        connectJob = viewModelScope.launch {
            _ui.value = _ui.value.copy(error = null)
            DiagnosticsLog.i("AppViewModel", "connect: node=${node.name} (${node.id})")
            // Options are built outside the try, so the cached-profile fallback connects with the
            // same boot and split-tunnel settings.
            val options = VpnConnectOptions(
                reconnectOnBoot = app.tokenStore.reconnectOnBoot,
                excludedApps = app.tokenStore.splitTunnelExcludedApps,
                // The workable split-tunnel path: an allow-list of the non-excluded apps.
                allowedApps = AppAllowList.build(app, app.tokenStore.splitTunnelExcludedApps),
            )
            try {
                DiagnosticsLog.d("AppViewModel", "requesting a profile from the API")
                val config = app.api.generateConfig(node.id, Build.MODEL ?: "android", InstallIdentity.get(app))
                DiagnosticsLog.i("AppViewModel", "profile received (${config.ovpnConfig.length} bytes)")
                // lastNodeId and the cached profile are written together, so the cache always
                // matches lastNodeId. Both are written before the engine is asked to connect.
                app.tokenStore.lastNodeId = node.id
                // Keep a copy so the next connect can run before the API is reachable — see
                // [TokenStore.cachedProfile]. Only ever the profile belonging to lastNodeId.
                app.tokenStore.cachedProfile = config.ovpnConfig
                app.tokenStore.cachedVpnUsername = config.vpnUsername
                app.tokenStore.cachedVpnPassword = config.vpnPassword
                app.vpnEngine.connect(
                    context = context,
                    ovpnConfig = config.ovpnConfig,
                    serverName = node.name,
                    username = config.vpnUsername,
                    password = config.vpnPassword,
                    options = options,
                )
            } catch (e: Exception) {
                ensureActive()
                DiagnosticsLog.e("AppViewModel", "could not fetch a profile for ${node.name}", e)
                // Fall back to the cached profile, which is only ever reused for the server
                // it was issued for.
                val cached = app.tokenStore.cachedProfile
                // The cached profile is reused only for the node it was issued for. Picking
                // another server with the API unreachable ends in an error.
                if (cached != null && app.tokenStore.lastNodeId == node.id) {
                    DiagnosticsLog.i("AppViewModel", "falling back to the cached profile")
                    runCatching {
                        app.vpnEngine.connect(
                            context = context,
                            ovpnConfig = cached,
                            serverName = node.name,
                            username = app.tokenStore.cachedVpnUsername,
                            password = app.tokenStore.cachedVpnPassword,
                            options = options,
                        )
                    }.onFailure {
                        DiagnosticsLog.e("AppViewModel", "cached profile failed too", it)
                        _ui.value = _ui.value.copy(error = it.message ?: "Could not connect")
                    }
                } else {
                    DiagnosticsLog.w("AppViewModel", "no cached profile for this server")
                    _ui.value = _ui.value.copy(error = e.message ?: "Could not connect")
                }
            }
        }
    }

    /** The user refused the system VPN consent: nothing connects, and home shows why. */
    fun reportConnectDenied() {
        _ui.value = _ui.value.copy(error = "VPN permission was not granted, so the tunnel was not started")
    }

    fun disconnect(context: Context) {
        viewModelScope.launch {
            app.vpnEngine.disconnect(context)
        }
    }

    /**
     * Abort whatever the tunnel is doing right now: cancel the connect in flight,
     * disconnect the engine and clear any error.
     */
    fun cancelConnect(context: Context) {
        DiagnosticsLog.i("AppViewModel", "connect cancelled by the user")
        connectJob?.cancel()
        connectJob = null
        viewModelScope.launch {
            // A disconnect failure is ignored; the error is cleared either way.
            runCatching { app.vpnEngine.disconnect(context) }
            _ui.value = _ui.value.copy(error = null)
        }
    }

    /** The consent intent the activity must launch, or null when already prepared. */
    fun vpnPrepareIntent(context: Context) = app.vpnEngine.prepareIntent(context)

    /** Move to another screen; opening Settings also refreshes the usage figures. */
    fun navigate(screen: Screen) {
        _ui.value = _ui.value.copy(screen = screen)
        // Opening Settings always starts a usage fetch.
        if (screen == Screen.SETTINGS) loadUsage()
    }

    fun dismissError() {
        _ui.value = _ui.value.copy(error = null)
    }

    /** Fetch the latest total + remaining data usage. Silent — see [UiState.usageLoading]. */
    fun loadUsage() {
        viewModelScope.launch {
            _ui.value = _ui.value.copy(usageLoading = true)
            val usage = runCatching { app.api.fetchUsage() }
                .onFailure { DiagnosticsLog.w("AppViewModel", "usage fetch failed; keeping the last values") }
                .getOrNull()
            // usageLoading is reset on success and failure alike. A failed fetch keeps the
            // previous figures.
            _ui.value = _ui.value.copy(
                usageLoading = false,
                usage = usage ?: _ui.value.usage,
            )
        }
    }

    // ── Updater ──────────────────────────────────────────────────────────────

    /**
     * Ask the update server for a newer release.
     *
     * Automatic calls are throttled, and no call starts while a check or download is
     * already running. Manual calls from Settings always ask, and additionally report
     * "you're up to date" when there is nothing to offer.
     */
    fun checkForUpdate(manual: Boolean = false) {
        val state = _ui.value
        // Applies to manual calls too: no second check starts while a check or download is
        // running.
        if (state.updateChecking || state.updateDownloading) return
        if (!manual) {
            val now = SystemClock.elapsedRealtime()
            // AUTO_CHECK_INTERVAL_MS is six hours. A lastAutoCheckAt of 0 means no
            // automatic check has run yet, so the first one always goes through. elapsedRealtime
            // keeps counting through sleep and ignores wall-clock changes.
            if (lastAutoCheckAt != 0L && now - lastAutoCheckAt < AUTO_CHECK_INTERVAL_MS) return
            // The time is recorded before the check runs, so a failed check still holds off the
            // next automatic one for six hours. Manual checks never touch this value.
            lastAutoCheckAt = now
        }
        viewModelScope.launch {
            _ui.value = _ui.value.copy(updateChecking = true, updateNotice = null)
            val result = runCatching { app.updateChecker.check() }
            val update = result.getOrNull()
            _ui.value = _ui.value.copy(
                updateChecking = false,
                updateAvailable = update ?: _ui.value.updateAvailable,
                updateNotice = when {
                    // Notices are shown only for manual checks. An offer found suppresses any
                    // notice.
                    !manual || update != null -> null
                    result.isFailure -> "Could not reach the update server"
                    else -> "You're on the latest version"
                },
            )
            if (update != null) {
                DiagnosticsLog.i("AppViewModel", "update available: ${update.versionName} (${update.versionCode})")
            }
        }
    }

    /** Download, verify and hand the offered release to the system installer. */
    fun installUpdate(context: Context) {
        val update = _ui.value.updateAvailable ?: return
        if (_ui.value.updateDownloading) return
        // Permission is checked before any download starts.
        if (!app.updateChecker.canInstall(context)) {
            DiagnosticsLog.w("AppViewModel", "install blocked: this app may not install unknown apps")
            _ui.value = _ui.value.copy(updateInstallBlocked = true, updateNotice = null)
            return
        }
        viewModelScope.launch {
            _ui.value = _ui.value.copy(updateDownloading = true, updateProgress = 0f, updateNotice = null)
            DiagnosticsLog.i("AppViewModel", "downloading update ${update.versionCode}")
            // Progress is pushed only when the whole percent changes, for example 0.503 and 0.507
            // both give 50, so there are at most about 101 UI updates. The stored value is still
            // the raw fraction.
            var lastReported = -1
            val installer = runCatching {
                app.updateChecker.download(context, update) { fraction ->
                    val percent = (fraction * 100).toInt()
                    if (percent != lastReported) {
                        lastReported = percent
                        _ui.value = _ui.value.copy(updateProgress = fraction)
                    }
                }
            }.getOrNull()
            if (installer != null) {
                DiagnosticsLog.i("AppViewModel", "update verified; opening the installer")
                // The offer is cleared before the installer opens, so the dialog does not
                // reappear.
                _ui.value = _ui.value.copy(updateAvailable = null, updateDownloading = false, updateProgress = null)
                app.updateChecker.install(context, installer)
            } else {
                DiagnosticsLog.e("AppViewModel", "update download or verification failed")
                _ui.value = _ui.value.copy(
                    updateDownloading = false,
                    updateProgress = null,
                    updateNotice = "The update could not be verified and was not installed",
                )
            }
        }
    }

    /** The settings screens that may grant installing APKs. */
    fun unknownSourcesIntents(context: Context) = app.updateChecker.unknownSourcesIntents(context)

    /** Re-check the install permission after its settings screen closed, and carry on if granted. */
    fun installPermissionResolved(context: Context) {
        if (app.updateChecker.canInstall(context)) {
            DiagnosticsLog.i("AppViewModel", "install permission granted; resuming the update")
            _ui.value = _ui.value.copy(updateInstallBlocked = false)
            // Resumes only while updateAvailable is still set; otherwise installUpdate returns at
            // once.
            installUpdate(context)
        } else {
            DiagnosticsLog.w("AppViewModel", "install permission still not granted")
            _ui.value = _ui.value.copy(
                updateInstallBlocked = false,
                updateNotice = "The update was not installed — this app still is not allowed to install apps.",
            )
        }
    }

    /** No settings screen on this device offers the toggle. */
    fun reportInstallPermissionUnavailable() {
        _ui.value = _ui.value.copy(
            updateInstallBlocked = false,
            updateNotice = "This device has no screen for that setting. Enable installing apps from " +
                "unknown sources in system settings, then try again.",
        )
    }

    fun dismissInstallPermission() {
        _ui.value = _ui.value.copy(updateInstallBlocked = false)
    }

    /** Dismiss the dialog for this offer. */
    fun dismissUpdate() {
        // An offer cannot be dismissed while its download is running.
        if (_ui.value.updateDownloading) return
        _ui.value = _ui.value.copy(updateAvailable = null, updateProgress = null)
    }

    /** Clear a "you're up to date" style notice without touching an open offer. */
    fun dismissUpdateNotice() {
        _ui.value = _ui.value.copy(updateNotice = null)
    }

    private companion object {
        const val TAG = "AppViewModel"

        /** A background check is at most this often — see [AppViewModel.checkForUpdate]. */
        const val AUTO_CHECK_INTERVAL_MS = 6 * 60 * 60_000L
    }
}
