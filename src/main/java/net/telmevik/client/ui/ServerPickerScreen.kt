/*
 * Lists the servers in a lazy list under a Refresh control; the caller owns the node list, the
 * loading flag and the current selection, and receives picks and refreshes through callbacks.
 */
package net.telmevik.client.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.telmevik.client.data.VpnNode

/** The account's servers; picking one selects it and returns home. */
@Composable
fun ServerPickerScreen(
    nodes: List<VpnNode>,
    currentId: String?,
    loading: Boolean,
    onSelect: (VpnNode) -> Unit,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
) {
    ScreenColumn(title = "Servers", onBack = onBack, scroll = false) {
        // Refresh is disabled during a load, so a second request can't be started from here on top
        // of one.
        OutlinedButton(onClick = onRefresh, enabled = !loading, modifier = Modifier.fillMaxWidth().dpadFocus()) { Text("Refresh") }
        if (loading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        // The empty message waits until loading ends, so an empty list mid-refresh isn't reported
        // as no servers.
        if (!loading && nodes.isEmpty()) Text("No servers are available", color = MaterialTheme.colorScheme.onBackground)
        val row = ServerPickerItem(nodes, currentId.orEmpty(), onSelect)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // count, key and contentType all read the same nodes list, so they stay in step for
            // every index.
            items(
                count = nodes.size,
                key = ServerPickerKey({ it.id }, nodes),
                contentType = ServerPickerContentType({ 0 }, nodes),
                itemContent = { index -> row(this, index) },
            )
        }
    }
}
