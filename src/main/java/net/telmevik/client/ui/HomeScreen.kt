/*
 * Renders the tunnel status and connect controls from a VpnStatus snapshot, the selected node and
 * an error string; it holds no state and reports every action through its callbacks. The main
 * button changes with the state, while server choice, settings and log out are always offered, and
 * an error adds Retry and Dismiss.
 */
package net.telmevik.client.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date
import net.telmevik.client.R
import net.telmevik.client.brand.RuntimeBranding
import net.telmevik.client.data.VpnNode
import net.telmevik.client.vpn.VpnState
import net.telmevik.client.vpn.VpnStatus

/** The live tunnel status, the selected server and the connect controls. */
@Composable
fun HomeScreen(
    vpn: VpnStatus,
    selectedNode: VpnNode?,
    error: String?,
    onConnect: () -> Unit,
    onDisconnect: () -> Unit,
    onCancelConnect: () -> Unit,
    onChooseServer: () -> Unit,
    onSettings: () -> Unit,
    onLogout: () -> Unit,
    onRetry: () -> Unit,
    onDismissError: () -> Unit,
) {
    // One full-width modifier shared by the main button and the outlined ones.
    val wide = Modifier.fillMaxWidth()
    ScreenColumn(title = RuntimeBranding.appName, onBack = null) {
        // The when covers every VpnState, so adding a state won't compile until it gets a label
        // here.
        val label = when (vpn.state) {
            VpnState.DISCONNECTED -> "Disconnected"
            VpnState.CONNECTING -> "Connecting"
            VpnState.CONNECTED -> "Connected"
            VpnState.DISCONNECTING -> "Disconnecting"
            VpnState.ERROR -> "Error"
        }
        Text("Status: $label", style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.onBackground)
        if (vpn.message.isNotBlank()) Text(vpn.message, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The server name is hidden once fully disconnected, even if the status still carries one.
        if (vpn.state != VpnState.DISCONNECTED) vpn.serverName?.let { Text("Server: $it", color = MaterialTheme.colorScheme.onBackground) }
        vpn.connectedSince?.let {
            // connectedSince is epoch milliseconds, shown as a short time in the device locale,
            // e.g. 1:05 PM.
            Text("Connected since ${DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(it))}", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Text("Selected server: ${selectedNode?.name ?: "none"}", color = MaterialTheme.colorScheme.onBackground)
        // CONNECTED disconnects, CONNECTING cancels, DISCONNECTING shows a disabled Disconnect so
        // it can't be pressed twice, and DISCONNECTED and ERROR both connect.
        when (vpn.state) {
            VpnState.CONNECTED -> Button(onClick = onDisconnect, modifier = wide.dpadFocus()) { Text(stringResource(R.string.disconnect)) }
            VpnState.CONNECTING -> Button(onClick = onCancelConnect, modifier = wide.dpadFocus()) { Text("Cancel") }
            VpnState.DISCONNECTING -> Button(onClick = {}, enabled = false, modifier = wide.dpadFocus()) { Text(stringResource(R.string.disconnect)) }
            else -> Button(onClick = onConnect, modifier = wide.dpadFocus()) { Text(stringResource(R.string.connect)) }
        }
        OutlinedButton(onClick = onChooseServer, modifier = wide.dpadFocus()) { Text("Choose server") }
        OutlinedButton(onClick = onSettings, modifier = wide.dpadFocus()) { Text("Settings") }
        OutlinedButton(onClick = onLogout, modifier = wide.dpadFocus()) { Text("Log out") }
        // Retry and Dismiss exist only while an error is shown; the screen itself never clears it.
        error?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = onRetry, modifier = Modifier.dpadFocus()) { Text("Retry") }
                TextButton(onClick = onDismissError, modifier = Modifier.dpadFocus()) { Text("Dismiss") }
            }
        }
    }
}
