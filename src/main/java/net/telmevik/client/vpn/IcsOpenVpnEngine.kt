package net.telmevik.client.vpn

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.net.VpnService
import android.os.IBinder
import android.util.Log

import java.io.Reader
import java.io.StringReader
import java.lang.reflect.InvocationTargetException

import kotlin.coroutines.resume

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

import net.telmevik.client.diag.DiagnosticsLog

/**
 * [VpnEngine] backed by ics-openvpn.
 *
 * The library's classes (`de.blinkt.openvpn.*`) are reached reflectively, so a build that
 * lacks the library fails softly into [VpnState.ERROR] instead of crashing.
 */
class IcsOpenVpnEngine : VpnEngine {

    private val _status = MutableStateFlow(VpnStatus())
    override val status: StateFlow<VpnStatus> = _status.asStateFlow()

    /**
     * Only watchdogs run here. SupervisorJob keeps one failed child from cancelling the scope for
     * later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** State flipped due to a user-initiated stop (so we do not surface shutdown chatter). */
    @Volatile private var stopping = false

    /** True once a connect has been accepted and until the tunnel settles or is stopped. */
    @Volatile private var acceptEngineStates = false

    /** UUID of the profile we last registered, for always-on arming across the session. */
    @Volatile private var lastProfileUuid: String? = null

    /** Watchdog that gives up on a connect no tunnel event ever resolves. */
    private var watchdog: Job? = null

    /** The system VPN-consent intent, or `null` when already granted. */
    override fun prepareIntent(context: Context): Intent? {
        attachDiagnostics(context)
        // Null means this app is already the prepared VPN app.
        val intent = VpnService.prepare(context)
        DiagnosticsLog.i(
            TAG,
            if (intent == null) "VPN consent already granted" else "VPN consent required; system dialog will be shown",
        )
        return intent
    }

    /** Routes the engine states reported through [DiagnosticsLog]'s engine log to [onEngineState]. */
    private fun attachDiagnostics(context: Context) {
        DiagnosticsLog.attachEngineLog(context) { state, detail ->
            onEngineState(state, detail)
        }
    }

    /** Resolves a raw engine state only while we are stopping or a connect is in flight. */
    private fun onEngineState(state: String, detail: String) {
        val mapped = mapEngineState(state)

        // A user-initiated stop ends with the tunnel confirmed down. Watch for it, and keep
        // ignoring the shutdown chatter that would otherwise surface as an error.
        if (stopping) {
            if (mapped == VpnState.DISCONNECTED) {
                DiagnosticsLog.i(TAG, "tunnel confirmed down ('$state')")
                stopping = false
                // Closing acceptEngineStates makes states that arrive after the confirmed stop
                // count as stale until the next connect.
                acceptEngineStates = false
                _status.value = VpnStatus(VpnState.DISCONNECTED, "Disconnected")
            } else {
                DiagnosticsLog.d(TAG, "ignoring engine state '$state' — the tunnel is stopping")
            }
            return
        }

        // With no connect in flight, a state is stale. Do not let it drive the UI.
        if (!acceptEngineStates) {
            DiagnosticsLog.d(TAG, "ignoring engine state '$state' — no attempt is active")
            return
        }

        val current = _status.value
        if (mapped == null) {
            DiagnosticsLog.d(TAG, "unmapped engine state '$state'; leaving ${current.state} as is")
            // An unmapped state changes only the message. State, connectedSince and the watchdog
            // stay as they are.
            _status.value = current.copy(message = detail.ifBlank { state })
            return
        }

        // A CONNECTING state arms the watchdog if none is running; any other state cancels it.
        if (mapped == VpnState.CONNECTING) {
            // Only the first CONNECTING-class state arms the timer, so WAIT, AUTH, RESOLVE and the
            // like do not keep pushing the 45 s deadline back.
            if (watchdog?.isActive != true) armWatchdog(current.serverName ?: "the server")
        } else {
            watchdog?.cancel()
        }

        // Stamped on the first CONNECTED, kept while connected, cleared otherwise.
        val connectedSince = when {
            // Example: the first CONNECTED at time t stamps t, and a repeated CONNECTED keeps t.
            // RECONNECTING clears it, so the next CONNECTED stamps a fresh time.
            mapped == VpnState.CONNECTED && current.connectedSince == null -> System.currentTimeMillis()
            mapped == VpnState.CONNECTED -> current.connectedSince
            else -> null
        }
        _status.value = current.copy(state = mapped, connectedSince = connectedSince, message = detail.ifBlank { state })
    }

    /** Maps an ics-openvpn engine state string to a [VpnState], or null to keep the current one. */
    private fun mapEngineState(state: String): VpnState? = when (state.uppercase()) {
        "CONNECTED" -> VpnState.CONNECTED
        "CONNECTING", "WAIT", "AUTH", "GET_CONFIG", "ASSIGN_IP",
        "ADD_ROUTES", "TCP_CONNECT", "RESOLVE", "RECONNECTING" -> VpnState.CONNECTING
        "EXITING", "DISCONNECTED", "NOPROCESS" -> VpnState.DISCONNECTED
        else -> if (state.contains("FAILED", ignoreCase = true)) VpnState.ERROR else null
    }

    override suspend fun connect(
        context: Context,
        ovpnConfig: String,
        serverName: String,
        username: String?,
        password: String?,
        options: VpnConnectOptions,
    ): Unit = withContext(Dispatchers.IO) {
        // The fresh status is published before acceptEngineStates opens, so engine states copy
        // onto this attempt's serverName rather than the previous one.
        _status.value = VpnStatus(VpnState.CONNECTING, "Connecting to $serverName…", serverName)
        // Clears a pending stop; otherwise this attempt's states would be swallowed as shutdown
        // chatter.
        stopping = false
        acceptEngineStates = true
        // Attaches here too, so engine states are routed even when prepareIntent was not called
        // first.
        attachDiagnostics(context)
        DiagnosticsLog.i(TAG, "connect requested: server=$serverName, profile=${ovpnConfig.length} bytes")

        // Each stage sets step before its risky call, so any failure names the stage, e.g. "Could
        // not parse the .ovpn profile".
        var step = "load ConfigParser"
        try {
            // Parse the .ovpn text into a VpnProfile via ConfigParser.
            val parserClass = Class.forName("de.blinkt.openvpn.core.ConfigParser")
            val parser = parserClass.getDeclaredConstructor().newInstance()
            step = "parse the .ovpn profile"
            parserClass.getMethod("parseConfig", Reader::class.java)
                .invoke(parser, StringReader(ovpnConfig))
            step = "convert the parsed config into a VpnProfile"
            val vpnProfile = parserClass.getMethod("convertProfile").invoke(parser)

            val vpnProfileClass = Class.forName("de.blinkt.openvpn.VpnProfile")
            DiagnosticsLog.d(TAG, "profile parsed and converted")

            runCatching { vpnProfileClass.getField("mName").set(vpnProfile, serverName) }
                .onFailure { DiagnosticsLog.w(TAG, "could not set the profile name: ${it.message}") }

            // ── Tunnel credentials ────────────────────────────────────────────────
            // Set directly on the profile's public fields; without them the server rejects auth.
            step = "store the tunnel credentials on the profile"
            // Both values must be non-blank. If only one is supplied, neither is set.
            if (!username.isNullOrBlank() && !password.isNullOrBlank()) {
                vpnProfileClass.getField("mUsername").set(vpnProfile, username)
                vpnProfileClass.getField("mPassword").set(vpnProfile, password)
                DiagnosticsLog.d(TAG, "tunnel credentials set for $username")
            } else {
                DiagnosticsLog.w(TAG, "no tunnel credentials supplied; the server will reject auth")
            }

            // ── Per-app tunneling ────────────────────────────────────────────────
            // A non-empty allow-list tunnels only the listed apps; otherwise everything is
            // tunnelled except the excluded apps. Best-effort: a failure here never blocks the connect.
            step = "apply per-app tunnel rules"
            runCatching {
                val allowed = options.allowedApps
                // An empty allow-list is treated like null. With no excluded apps either, the
                // empty set in disallow mode tunnels every app.
                if (allowed != null && allowed.isNotEmpty()) {
                    vpnProfileClass.getField("mAllowedAppsVpn").set(vpnProfile, HashSet(allowed))
                    vpnProfileClass.getField("mAllowedAppsVpnAreDisallowed").setBoolean(vpnProfile, false)
                    DiagnosticsLog.i(TAG, "per-app tunnel: allow-list of ${allowed.size} app(s)")
                } else {
                    vpnProfileClass.getField("mAllowedAppsVpn").set(vpnProfile, HashSet(options.excludedApps))
                    vpnProfileClass.getField("mAllowedAppsVpnAreDisallowed").setBoolean(vpnProfile, true)
                    DiagnosticsLog.w(TAG, "per-app tunnel: no allow-list, tunnelling everything except ${options.excludedApps.size} excluded app(s)")
                }
            }.onFailure { DiagnosticsLog.w(TAG, "could not apply per-app tunnel rules: ${it.message}") }

            // Register the profile with ProfileManager and persist it.
            step = "register the profile with ProfileManager"
            val profileManagerClass = Class.forName("de.blinkt.openvpn.core.ProfileManager")
            val profileManager = profileManagerClass.getMethod("getInstance", Context::class.java)
                .invoke(null, context)
            // Unlike the saves below, a failing addProfile aborts the connect through the outer
            // catch.
            profileManagerClass.getMethod("addProfile", vpnProfileClass).invoke(profileManager, vpnProfile)
            runCatching { profileManagerClass.getMethod("saveProfile", Context::class.java, vpnProfileClass).invoke(null, context, vpnProfile) }
                .onFailure { DiagnosticsLog.w(TAG, "could not persist the profile: ${it.message}") }
            runCatching { profileManagerClass.getMethod("saveProfileList", Context::class.java).invoke(profileManager, context) }
                .onFailure { DiagnosticsLog.w(TAG, "could not persist the profile list: ${it.message}") }

            val uuid = runCatching { vpnProfileClass.getMethod("getUUIDString").invoke(vpnProfile) as? String }.getOrNull()
            DiagnosticsLog.d(TAG, "profile registered: uuid=$uuid")
            // Overwritten even when null, so setBootRestore cannot arm a UUID left over from an
            // earlier profile.
            lastProfileUuid = uuid

            // Reconnect on boot (opt-in), through ics-openvpn's own preference keys: the restart
            // flag and the UUID of the profile to restore. When the option is off, the UUID is
            // cleared. Best-effort: a failure only costs the restore, never the connect.
            step = "update boot-restore preferences"
            runCatching {
                icsPrefs(context)?.edit()?.let { editor ->
                    if (options.reconnectOnBoot && uuid != null) {
                        editor.putBoolean(ICS_PREF_RESTART_ON_BOOT, true)
                        editor.putString(ICS_PREF_ALWAYS_ON, uuid)
                    } else {
                        editor.remove(ICS_PREF_ALWAYS_ON)
                    }
                    editor.apply()
                }
                DiagnosticsLog.d(TAG, if (options.reconnectOnBoot) "boot restore armed for this tunnel" else "boot restore not armed")
            }.onFailure { DiagnosticsLog.w(TAG, "could not update boot-restore prefs: ${it.message}") }

            // Confirm ProfileManager can resolve the profile by the UUID just registered.
            step = "confirm the profile is resolvable by UUID"
            // A missing method, a failed lookup and a null UUID all end up as null here. That
            // fails the connect before the service is ever started.
            val resolved = runCatching {
                profileManagerClass.getMethod("get", Context::class.java, String::class.java).invoke(null, context, uuid)
            }.getOrNull()
            if (resolved == null) {
                throw IllegalStateException("the profile was registered but ProfileManager cannot resolve $uuid")
            }
            DiagnosticsLog.d(TAG, "profile resolvable by ProfileManager")

            // Start the OpenVPN backend.
            step = "start the OpenVPN service"
            val launchHelperClass = Class.forName("de.blinkt.openvpn.core.VPNLaunchHelper")
            startOpenVpn(launchHelperClass, vpnProfileClass, vpnProfile, context)
            DiagnosticsLog.i(TAG, "OpenVPN service started; awaiting the tunnel state")

            _status.value = _status.value.copy(state = VpnState.CONNECTING, message = "Starting tunnel…", serverName = serverName)
            // Restarts the 45 s window from the service start, replacing any watchdog an early
            // CONNECTING state armed.
            armWatchdog(serverName)
        } catch (e: ClassNotFoundException) {
            // ics-openvpn absent — this build did not integrate the engine library.
            DiagnosticsLog.e(TAG, "ics-openvpn is not on the classpath (step: $step)", e)
            _status.value = VpnStatus(
                VpnState.ERROR,
                "VPN engine unavailable — this build is missing its OpenVPN library",
            )
        } catch (e: Exception) {
            // A reflective call that threw arrives as InvocationTargetException — unwrap it to
            // the underlying failure.
            val cause = (e as? InvocationTargetException)?.targetException ?: e
            DiagnosticsLog.e(TAG, "could not $step", cause)
            _status.value = VpnStatus(
                VpnState.ERROR,
                cause.message ?: "Could not $step",
                serverName = serverName,
            )
        }
    }

    private fun armWatchdog(serverName: String) {
        // Cancelling first keeps at most one watchdog alive.
        watchdog?.cancel()
        watchdog = scope.launch {
            delay(CONNECT_TIMEOUT_MS)
            // The error fires only if the state is still CONNECTING; CONNECTED, ERROR or
            // DISCONNECTING reached in the meantime leave it alone.
            if (_status.value.state == VpnState.CONNECTING) {
                DiagnosticsLog.e(TAG, "no tunnel state after ${CONNECT_TIMEOUT_MS / 1000}s; giving up")
                _status.value = VpnStatus(
                    VpnState.ERROR,
                    "Timed out connecting to $serverName. See Settings → Diagnostics.",
                    serverName,
                )
            }
        }
    }

    override suspend fun disconnect(context: Context): Unit = withContext(Dispatchers.IO) {
        // Only DISCONNECTED short-circuits. A stop from CONNECTING or ERROR still runs the full
        // teardown.
        if (_status.value.state == VpnState.DISCONNECTED) {
            DiagnosticsLog.d(TAG, "disconnect ignored: nothing is connected")
            return@withContext
        }
        DiagnosticsLog.i(TAG, "disconnect requested")
        watchdog?.cancel()
        // Set before the status change, so from here every engine state goes to the stopping
        // branch, and error states raised by the teardown are ignored.
        stopping = true
        _status.value = _status.value.copy(state = VpnState.DISCONNECTING, message = "Disconnecting…")

        // Clear ProfileManager's connected-profile marker and disarm boot restore, so a
        // user-initiated stop is not undone by a later boot-restore. Best-effort.
        runCatching {
            val pmClass = Class.forName("de.blinkt.openvpn.core.ProfileManager")
            pmClass.getMethod("setConntectedVpnProfileDisconnected", Context::class.java)
                .invoke(null, context)
        }.onFailure { DiagnosticsLog.w(TAG, "could not clear the connected profile: ${it.message}") }
        runCatching {
            // Only the UUID is removed; the restart-on-boot flag keeps the user's choice.
            icsPrefs(context)?.edit()?.remove(ICS_PREF_ALWAYS_ON)?.apply()
        }.onFailure { DiagnosticsLog.w(TAG, "could not disarm boot restore: ${it.message}") }

        // Ask the running service to stop over its binder; if it does not accept, stop the
        // service directly.
        val stopAccepted = stopViaBinder(context)
        if (!stopAccepted) {
            DiagnosticsLog.w(TAG, "the service did not accept stopVPN; stopping the service itself")
            stopService(context)
        }

        // Never assume the teardown landed. If no tunnel state arrives, escalate to stopping the
        // service directly; if even that yields nothing, surface it as an error so the UI never
        // claims the tunnel is down while it may still be up.
        if (!awaitTunnelDown(CONFIRM_STOP_MS)) {
            // Worst case: 4 s binder bound, 5 s wait, then 4 s after stopService, so about 13 s
            // before ERROR.
            DiagnosticsLog.w(TAG, "no teardown reported in ${CONFIRM_STOP_MS / 1000}s; stopping the service")
            stopService(context)
            // On success onEngineState has already set DISCONNECTED and cleared both flags.
            if (awaitTunnelDown(ESCALATE_STOP_MS)) return@withContext

            // Give up on confirming and stop listening for engine states.
            stopping = false
            acceptEngineStates = false
            DiagnosticsLog.e(TAG, "the tunnel never reported going down; it may still be up")
            _status.value = VpnStatus(
                VpnState.ERROR,
                "Could not confirm the VPN stopped — it may still be connected. See Settings → Diagnostics.",
            )
        }
    }

    /**
     * Binds to OpenVPNService and asks it to stop. Returns whether the service accepted stopVPN;
     * false when it could not be reached, failed, or did not answer within [BIND_TIMEOUT_MS].
     */
    private suspend fun stopViaBinder(context: Context): Boolean =
        withTimeoutOrNull(BIND_TIMEOUT_MS) {
            // Every resume is guarded, because a callback, the bind failure and the early return
            // can each try to finish the same continuation.
            suspendCancellableCoroutine { cont ->
                val serviceClass = runCatching { Class.forName("de.blinkt.openvpn.core.OpenVPNService") }.getOrNull()
                if (serviceClass == null) {
                    DiagnosticsLog.e(TAG, "OpenVPNService is not on the classpath")
                    cont.resume(false)
                    return@suspendCancellableCoroutine
                }
                // Falls back to START_SERVICE_ACTION when the field is absent or not a String.
                val action = runCatching { serviceClass.getField("START_SERVICE").get(null) as String }
                    .getOrDefault(START_SERVICE_ACTION)

                val connection = object : ServiceConnection {
                    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                        val accepted = runCatching { invokeStopVpn(binder) }
                            .onFailure { DiagnosticsLog.e(TAG, "stopVPN failed", it) }
                            .getOrDefault(false)
                        runCatching { context.unbindService(this) }
                        if (cont.isActive) cont.resume(accepted)
                    }

                    override fun onServiceDisconnected(name: ComponentName?) {
                        if (cont.isActive) cont.resume(false)
                    }
                }

                val bound = runCatching {
                    // BIND_AUTO_CREATE creates the service if it is not running, so stopVPN may
                    // reach a fresh instance.
                    context.bindService(Intent(context, serviceClass).setAction(action), connection, Context.BIND_AUTO_CREATE)
                }.getOrDefault(false)
                if (!bound) {
                    DiagnosticsLog.w(TAG, "could not bind to OpenVPNService")
                    // Android expects unbindService even after bindService returns false;
                    // runCatching absorbs the error if nothing was registered.
                    runCatching { context.unbindService(connection) }
                    if (cont.isActive) cont.resume(false)
                }

                // Unbind if we give up, so the connection cannot leak past the timeout.
                cont.invokeOnCancellation { runCatching { context.unbindService(connection) } }
            }
        } ?: false

    /** Invokes `IOpenVPNServiceInternal.stopVPN(false)` on a bound OpenVPNService binder. */
    private fun invokeStopVpn(binder: IBinder?): Boolean {
        // A null binder, a null interface or a non-Boolean result all count as not accepted.
        if (binder == null) return false
        val stub = Class.forName("de.blinkt.openvpn.core.IOpenVPNServiceInternal\$Stub")
        val iface = stub.getMethod("asInterface", IBinder::class.java).invoke(null, binder) ?: return false
        val ifaceClass = Class.forName("de.blinkt.openvpn.core.IOpenVPNServiceInternal")
        val result = ifaceClass.getMethod("stopVPN", Boolean::class.javaPrimitiveType)
            .invoke(iface, false)
        DiagnosticsLog.i(TAG, "stopVPN returned $result")
        return result as? Boolean ?: false
    }

    /** Stops the OpenVPN service outright — the fallback when there is no tunnel to talk to. */
    private fun stopService(context: Context) {
        runCatching {
            val serviceClass = Class.forName("de.blinkt.openvpn.core.OpenVPNService")
            context.stopService(Intent(context, serviceClass))
        }.onFailure {
            DiagnosticsLog.e(TAG, "could not stop OpenVPNService", it)
            Log.w(TAG, "Could not stop OpenVPNService", it)
        }
    }

    /** ics-openvpn's default shared preferences, via its own helper, else the app's default prefs file. */
    private fun icsPrefs(context: Context): SharedPreferences? =
        runCatching {
            // The fallback uses the same file name and private mode that
            // PreferenceManager.getDefaultSharedPreferences uses. Null only when both lookups
            // fail.
            Class.forName("de.blinkt.openvpn.core.Preferences")
                .getMethod("getDefaultSharedPreferences", Context::class.java)
                .invoke(null, context) as SharedPreferences
        }.getOrNull()
            ?: runCatching { context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE) }.getOrNull()

    /**
     * Arms or disarms ics-openvpn's reconnect-on-boot.
     *
     * When enabled while a tunnel is up or coming up, the current profile is armed at once;
     * otherwise it is armed on the next connect.
     */
    override fun setBootRestore(context: Context, enabled: Boolean) {
        runCatching {
            // With no prefs available nothing is written and nothing is logged.
            val editor = icsPrefs(context)?.edit() ?: return@runCatching
            if (enabled) {
                editor.putBoolean(ICS_PREF_RESTART_ON_BOOT, true)
                // CONNECTING counts as live, so a tunnel still coming up is armed at once.
                val live = _status.value.state == VpnState.CONNECTED || _status.value.state == VpnState.CONNECTING
                val uuid = lastProfileUuid
                if (live && uuid != null) {
                    // A tunnel is already up: arm at once rather than waiting for the next connect.
                    editor.putString(ICS_PREF_ALWAYS_ON, uuid).apply()
                    DiagnosticsLog.i(TAG, "boot restore enabled and armed for the current tunnel")
                } else {
                    editor.apply()
                    DiagnosticsLog.i(TAG, "boot restore enabled; arms on next connect")
                }
            } else {
                // Disabling clears both keys, so a stored UUID cannot trigger a restore later.
                editor.putBoolean(ICS_PREF_RESTART_ON_BOOT, false).remove(ICS_PREF_ALWAYS_ON).apply()
                DiagnosticsLog.i(TAG, "boot restore disabled")
            }
        }.onFailure { DiagnosticsLog.w(TAG, "could not update boot restore: ${it.message}") }
    }

    /** Waits for the engine to report a settled DISCONNECTED state, bounded by [timeoutMs]. */
    private suspend fun awaitTunnelDown(timeoutMs: Long): Boolean =
        withTimeoutOrNull(timeoutMs) {
            // StateFlow hands first its current value at once, so an already DISCONNECTED status
            // returns immediately.
            status.first { it.state == VpnState.DISCONNECTED }
        } != null

    private fun startOpenVpn(
        launchHelperClass: Class<*>, vpnProfileClass: Class<*>, vpnProfile: Any?, context: Context,
    ) {
        // Resolve startOpenVpn by NAME, then fill each parameter by its type, so differing
        // launcher signatures still resolve; the chosen signature is logged.
        val launcher = launchHelperClass.declaredMethods
            .firstOrNull { it.name == "startOpenVpn" }
            ?: throw NoSuchMethodException(
                "VPNLaunchHelper declares no startOpenVpn; found ${launchHelperClass.declaredMethods.joinToString { it.name }}",
            )

        // Checks run in this order, so a parameter typed Object receives the profile. Example:
        // (VpnProfile, Context, String, boolean) is filled as (profile, context, START_REASON,
        // true). A primitive other than boolean or int gets null, and invoke then throws
        // IllegalArgumentException.
        val args: Array<Any?> = launcher.parameterTypes.map { type ->
            when {
                type.isAssignableFrom(vpnProfileClass) -> vpnProfile
                type.isAssignableFrom(Context::class.java) -> context
                type == String::class.java -> START_REASON
                type == Boolean::class.javaPrimitiveType || type == Boolean::class.javaObjectType -> true
                type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType -> 0
                else -> null // any other parameter type gets null
            }
        }.toTypedArray()

        DiagnosticsLog.d(
            TAG,
            "startOpenVpn(${launcher.parameterTypes.joinToString { it.simpleName }})",
        )
        // Lets a non-public launcher be called. The null receiver means only a static launcher can
        // be invoked.
        launcher.isAccessible = true
        launcher.invoke(null, *args)
    }

    private companion object {
        const val TAG = "IcsOpenVpnEngine"

        /** A connect that gets no tunnel event by this long is surfaced as an error. */
        const val CONNECT_TIMEOUT_MS = 45_000L

        /** How long a stop gets to be confirmed before escalating to stopping the service. */
        const val CONFIRM_STOP_MS = 5_000L

        /** Grace period after the `stopService` fallback before declaring the stop failed. */
        const val ESCALATE_STOP_MS = 4_000L

        /** Bound on reaching OpenVPNService's binder and hearing back from stopVPN. */
        const val BIND_TIMEOUT_MS = 4_000L

        /** Fallback bind action when OpenVPNService's START_SERVICE cannot be read. */
        const val START_SERVICE_ACTION = "de.blinkt.openvpn.START_SERVICE"

        /** `VPNLaunchHelper.startOpenVpn`'s reason string. */
        const val START_REASON = "user tapped Connect"

        // ics-openvpn's default-prefs keys for reconnect-on-boot.
        /** Turns restart-on-boot on or off. */
        const val ICS_PREF_RESTART_ON_BOOT = "restartvpnonboot"

        /** UUID of the profile to restore on boot. */
        const val ICS_PREF_ALWAYS_ON = "alwaysOnVpn"
    }
}
