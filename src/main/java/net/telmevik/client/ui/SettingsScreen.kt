/*
 * Shows account usage, three setting switches and buttons to the other settings screens, all from
 * values and callbacks the caller supplies; the screen keeps no state, so a switch moves only
 * after the caller passes the new value back. The usage block and the update check each show their
 * own loading state.
 */
package net.telmevik.client.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.telmevik.client.data.AccountUsage

/** Account usage, the app's switches, and the ways to the other settings screens. */
@Composable
fun SettingsScreen(
    usage: AccountUsage?,
    usageLoading: Boolean,
    updateChecking: Boolean,
    updateNotice: String?,
    autoConnect: Boolean,
    verboseLogging: Boolean,
    reconnectOnBoot: Boolean,
    onAutoConnect: (Boolean) -> Unit,
    onVerboseLogging: (Boolean) -> Unit,
    onReconnectOnBoot: (Boolean) -> Unit,
    onOpenSplitTunnel: () -> Unit,
    onOpenVpnSettings: () -> Unit,
    onCheckUpdate: () -> Unit,
    onClearUpdateNotice: () -> Unit,
    onOpenLicenses: () -> Unit,
    onOpenDiagnostics: () -> Unit,
    onLogout: () -> Unit,
    onBack: () -> Unit,
) {
    val wide = Modifier.fillMaxWidth()
    val text = MaterialTheme.colorScheme.onBackground
    ScreenColumn(title = "Settings", onBack = onBack) {
        Text("Account", style = MaterialTheme.typography.titleMedium, color = text)
        // Loaded usage wins even while a reload runs; the loading text shows only when there is
        // none yet, and "unavailable" only when there is none and nothing is loading.
        when {
            usage != null -> {
                // For example 2 active connections on a limit of 5 reads "Connections: 2 of 5".
                Text("Connections: ${usage.activeConnections} of ${usage.maxConnections}", color = text)
                usage.packageName?.let { Text("Package: $it", color = text) }
                // The whole if-else is the right operand of +, so the line reads "Subscription:
                // active" or "Subscription: inactive".
                Text("Subscription: " + if (usage.subscriptionActive) "active" else "inactive", color = text)
                usage.expiresAt?.let { Text("Expires: $it", color = text) }
            }
            usageLoading -> Text("Loading usage…", color = text)
            else -> Text("Usage unavailable", color = text)
        }
        HorizontalDivider()
        SwitchRow("Auto-connect on launch", autoConnect, onAutoConnect)
        SwitchRow("Verbose logging", verboseLogging, onVerboseLogging)
        SwitchRow("Reconnect on boot", reconnectOnBoot, onReconnectOnBoot)
        HorizontalDivider()
        OutlinedButton(onClick = onOpenSplitTunnel, modifier = wide.dpadFocus()) { Text("Split tunnelling") }
        OutlinedButton(onClick = onOpenVpnSettings, modifier = wide.dpadFocus()) { Text("System VPN settings") }
        // Disabled while a check runs, with the spinner below as feedback, so checks don't overlap
        // from here.
        OutlinedButton(onClick = onCheckUpdate, enabled = !updateChecking, modifier = wide.dpadFocus()) { Text("Check for updates") }
        if (updateChecking) CircularProgressIndicator(modifier = Modifier.size(24.dp))
        // The notice stays until OK reports it cleared; the screen never dismisses it itself.
        updateNotice?.let {
            Text(it, color = text)
            TextButton(onClick = onClearUpdateNotice, modifier = Modifier.dpadFocus()) { Text("OK") }
        }
        OutlinedButton(onClick = onOpenLicenses, modifier = wide.dpadFocus()) { Text("Licenses") }
        OutlinedButton(onClick = onOpenDiagnostics, modifier = wide.dpadFocus()) { Text("Diagnostics") }
        OutlinedButton(onClick = onLogout, modifier = wide.dpadFocus()) { Text("Log out") }
    }
}
