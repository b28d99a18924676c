/*
 * Draws one server entry as a composable function object: the node's name over its hostname, with
 * a "Selected" mark when the node's id equals selectedId. Holding the node and id as fields lets a
 * row be built once and invoked as content.
 */
package net.telmevik.client.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.telmevik.client.data.VpnNode

/** Content of one server row: name and hostname, with a mark on the selected server. */
class ServerPickerRowContent(
    private val node: VpnNode,
    private val selectedId: String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight gives the text the spare width, so the mark sits at the right edge.
            Column(Modifier.weight(1f)) {
                Text(node.name, style = MaterialTheme.typography.titleMedium)
                Text(node.hostname, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Plain string equality on ids; a selectedId matching no node leaves every row
            // unmarked.
            if (node.id == selectedId) {
                Text("✓ Selected", color = MaterialTheme.colorScheme.primary)
            }
        }
    }
}
