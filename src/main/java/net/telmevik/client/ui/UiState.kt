package net.telmevik.client.ui

import net.telmevik.client.data.AccountUsage
import net.telmevik.client.data.UpdateManifest
import net.telmevik.client.data.VpnNode

/**
 * Immutable screen state with a default for every field, so UiState() is the starting state:
 * splash screen, login choice, no nodes or selection, nothing loading, and Remember me on. Changes
 * are made by copying it with new field values. The update flags are separate Booleans, and
 * nothing here keeps them mutually exclusive.
 */
data class UiState(
    val screen: Screen = Screen.SPLASH,
    /** Which login variant is shown. */
    val loginMethod: LoginMethod = LoginMethod.CHOICE,
    /** Fetched nodes. */
    val nodes: List<VpnNode> = emptyList(),
    val selectedNode: VpnNode? = null,
    val loading: Boolean = false,
    val error: String? = null,
    val usage: AccountUsage? = null,
    val usageLoading: Boolean = false,
    /** Non-null when a build newer than the installed one is available. */
    val updateAvailable: UpdateManifest? = null,
    /** True while an update check is in flight. */
    val updateChecking: Boolean = false,
    /** True while the APK is being downloaded+installed. */
    val updateDownloading: Boolean = false,
    /** 0..1 download progress, null when the size is unknown or not downloading. */
    val updateProgress: Float? = null,
    /** True while installing the update is blocked. */
    val updateInstallBlocked: Boolean = false,
    /** One-shot update status note. null clears it. */
    val updateNotice: String? = null,
    val autoConnect: Boolean = false,
    val verboseLogging: Boolean = false,
    val reconnectOnBoot: Boolean = false,
    val splitTunnelExcluded: Set<String> = emptySet(),
    /** Remember me — whether the PIN (and Xtream credentials) persist across process death. */
    val rememberCredentials: Boolean = true,
    /** Login-screen prefill values. */
    val prefillPin: String = "",
    val prefillUsername: String = "",
    val prefillPassword: String = "",
    /** Set when an auto-connect is still pending. */
    val autoConnectPending: Boolean = false,
)
