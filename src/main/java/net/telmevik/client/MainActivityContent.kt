/*
 * Root Compose content for the main activity: it gets the shared AppViewModel, hands it to the
 * activity, and turns the model's UI and VPN status flows into State. It starts a one-time
 * bootstrap effect and an auto-connect check, then shows exactly one screen chosen by ui.screen.
 * It may lay an update dialog over that screen. Connect taps go through requestConnect, which
 * either starts the VPN permission flow through the activity's launcher and pendingConnect flag,
 * or connects at once.
 */
package net.telmevik.client

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.Dispatchers

import net.telmevik.client.diag.DiagnosticsLog
import net.telmevik.client.ui.AppViewModel
import net.telmevik.client.ui.LoginMethod
import net.telmevik.client.ui.Screen
import net.telmevik.client.ui.SplashScreen
import net.telmevik.client.ui.HomeScreen
import net.telmevik.client.ui.LoginScreen
import net.telmevik.client.ui.ServerPickerScreen
import net.telmevik.client.ui.SettingsScreen
import net.telmevik.client.ui.LicensesScreen
import net.telmevik.client.ui.DiagnosticsScreen
import net.telmevik.client.ui.SplitTunnelScreen
import net.telmevik.client.vpn.VpnState

/**
 * Callers use an instance like a composable function through the invoke operator, and it keeps the
 * activity for callbacks that need it.
 */
class MainActivityContent(private val activity: MainActivity) {

    @Composable
    operator fun invoke() {
        // viewModel() is scoped to the nearest ViewModelStoreOwner, so each recomposition gets the
        // same model instance instead of building a new one.
        val model: AppViewModel = viewModel()
        // Reassigned on every composition so activity code always refers to the model this content
        // is using.
        activity.viewModelRef = model

        // Collected on the main thread: the engine and the downloader update these from their own
        // threads.
        val uiState = model.ui.collectAsState(context = Dispatchers.Main)
        // The State object is kept as well as the delegate so AutoConnectCheck can read current
        // values while its coroutine runs, not only the snapshot from when the effect started.
        val ui by uiState
        val vpn by model.vpnStatus.collectAsState(context = Dispatchers.Main)

        // Keyed on Unit, so recomposition never restarts this; it runs once each time this content
        // enters composition and is cancelled if it leaves.
        LaunchedEffect(Unit) { BootstrapRunner(model).run() }

        // Keyed on the pending flag, so this runs once at start and again each time the flag
        // changes. The check clears the flag before connecting so a later restart of the effect
        // cannot connect twice.
        LaunchedEffect(ui.autoConnectPending) {
            AutoConnectCheck(model, uiState, activity).run()
        }

        // The back callbacks below go to fixed parents: servers back to home, and split tunnel,
        // licenses and diagnostics back to settings.
        when (ui.screen) {
            Screen.SPLASH -> SplashScreen()
            // PIN login and PIN verification both go to activate, and credential login and
            // password saving both go to login; cancel only resets the method to CHOICE and stays
            // on this screen.
            Screen.ACTIVATION -> LoginScreen(
                method = ui.loginMethod,
                loading = ui.loading,
                error = ui.error,
                rememberCredentials = ui.rememberCredentials,
                prefillPin = ui.prefillPin,
                prefillUsername = ui.prefillUsername,
                prefillPassword = ui.prefillPassword,
                onSelectMethod = SelectLoginMethodAction(model),
                onPinLogin = { pin, remember -> model.activate(pin, remember) },
                onCredentialLogin = { u, p, remember -> model.login(u, p, remember) },
                onVerifyPin = model::activate,
                onSavePassword = model::login,
                onCancelActivation = model::cancelActivation,
                onCancel = { model.selectLoginMethod(LoginMethod.CHOICE) }
            )
            // Connect goes through requestConnect so the VPN permission is checked before the
            // model connects.
            Screen.HOME -> HomeScreen(
                vpn = vpn,
                selectedNode = ui.selectedNode,
                error = ui.error,
                onConnect = {
                    requestConnect(model, activity)
                },
                onDisconnect = { model.disconnect(activity) },
                onCancelConnect = { model.cancelConnect(activity) },
                onChooseServer = { model.navigate(Screen.SERVERS) },
                onSettings = { model.navigate(Screen.SETTINGS) },
                onLogout = { model.logout(activity) },
                onRetry = { model.loadNodes() },
                onDismissError = DismissErrorAction(model)
            )
            // currentId is null when no node is selected.
            Screen.SERVERS -> ServerPickerScreen(
                nodes = ui.nodes,
                currentId = ui.selectedNode?.id,
                loading = ui.loading,
                onSelect = SelectNodeAction(model),
                onBack = { model.navigate(Screen.HOME) },
                onRefresh = { model.loadNodes() }
            )
            Screen.SETTINGS -> SettingsScreen(
                usage = ui.usage,
                usageLoading = ui.usageLoading,
                updateChecking = ui.updateChecking,
                updateNotice = ui.updateNotice,
                autoConnect = ui.autoConnect,
                verboseLogging = ui.verboseLogging,
                reconnectOnBoot = ui.reconnectOnBoot,
                onAutoConnect = SetAutoConnectAction(model),
                onVerboseLogging = SetVerboseLoggingAction(model),
                onReconnectOnBoot = { model.setReconnectOnBoot(activity, it) },
                onOpenSplitTunnel = { model.navigate(Screen.SPLIT_TUNNEL) },
                onOpenVpnSettings = OpenVpnSettingsAction(activity),
                onCheckUpdate = { model.checkForUpdate(manual = true) },
                onClearUpdateNotice = DismissUpdateNoticeAction(model),
                onOpenLicenses = { model.navigate(Screen.LICENSES) },
                onOpenDiagnostics = { model.navigate(Screen.DIAGNOSTICS) },
                onLogout = { model.logout(activity) },
                onBack = { model.navigate(Screen.HOME) }
            )
            // Only CONNECTED counts as connected here; every other VpnState value passes false.
            Screen.SPLIT_TUNNEL -> SplitTunnelScreen(
                excluded = ui.splitTunnelExcluded,
                vpnConnected = vpn.state == VpnState.CONNECTED,
                onSetExcluded = ToggleSplitTunnelAppAction(model),
                onBack = { model.navigate(Screen.SETTINGS) }
            )
            Screen.LICENSES -> LicensesScreen(
                onBack = { model.navigate(Screen.SETTINGS) }
            )
            Screen.DIAGNOSTICS -> DiagnosticsScreen(
                onBack = { model.navigate(Screen.SETTINGS) }
            )
        }

        // While installs are blocked this permission dialog replaces the update dialog, because
        // the block below drops the release when the flag is set.
        if (ui.updateInstallBlocked) {
            AlertDialog(
                onDismissRequest = DismissInstallPermissionAction(model),
                confirmButton = { UnknownSourcesButton(activity, model) },
                dismissButton = { InstallPermissionDismissButton(model) },
                title = { Text("Allow StreamShield to install updates") },
                text = {
                    Text(
                        "Android needs permission for StreamShield to install app updates " +
                            "directly. Turn on \"Allow from this source\", then return and tap " +
                            "Update → Download still available."
                    )
                }
            )
        }

        // takeIf gives null when installs are blocked, so let is skipped and no update dialog is
        // composed.
        ui.updateAvailable?.takeIf { !ui.updateInstallBlocked }?.let { release ->
            val downloading = ui.updateDownloading
            AlertDialog(
                onDismissRequest = DismissUpdateAction(model),
                confirmButton = {
                    if (!downloading) {
                        TextButton(onClick = { model.installUpdate(activity) }) { Text("Download") }
                    }
                },
                dismissButton = {
                    if (!downloading) {
                        TextButton(onClick = DismissUpdateAction(model)) { Text("Later") }
                    }
                },
                title = {
                    Text(if (downloading) "Updating…" else "Update available")
                },
                text = {
                    when {
                        downloading -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            CircularProgressIndicator(
                                progress = { ui.updateProgress ?: 0f },
                                modifier = Modifier.padding(vertical = 8.dp)
                            )
                            // Progress is scaled and truncated, for example 0.456 becomes 45.6 and
                            // then 45%; a null progress shows 0%.
                            Text("${((ui.updateProgress ?: 0f) * 100).toInt()}%")
                        }
                        (ui.updateProgress ?: 0f) > 0.99f -> Text("Opening installer…")
                        else -> Text(
                            buildString {
                                // The version name is used only when appName is null.
                                append(release.appName ?: release.versionName)
                                append("\n\n")
                                // An empty notes string is replaced by the default sentence;
                                // non-empty notes are shown as they are.
                                append(
                                    release.notes
                                        .ifEmpty { "A new version of StreamShield VPN is available." }
                                )
                                append("\n\nYour app installer will open when the download finishes.")
                            }
                        )
                    }
                }
            )
        }
    }

    /**
     * A non-null prepare intent means VPN permission has not been granted yet, so the connect is
     * deferred until the permission screen returns.
     */
    private fun requestConnect(model: AppViewModel, activity: MainActivity) {
        DiagnosticsLog.i("MainActivity", "Connect tapped")
        val intent = model.vpnPrepareIntent(activity)
        if (intent != null) {
            // Set before launching so the activity knows a connect is waiting on the permission
            // result.
            activity.pendingConnect = true
            activity.vpnPermissionLauncher.launch(intent)
        } else {
            // A null intent means permission is already granted, so the model connects right away.
            model.connect(activity)
        }
    }
}
