package net.telmevik.client.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.telmevik.client.data.VpnNode

/**
 * Row for one server in the picker list; the selected server gets a tinted background.
 */
class ServerPickerItem(
    private val items: List<VpnNode>,
    private val selectedId: String,
    private val onSelect: (VpnNode) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val node = items[index]

        val shape = RoundedCornerShape(12.dp)
        // Rows whose id equals selectedId get primary at 18% alpha; every other row uses the plain
        // surface color.
        val containerColor = if (node.id == selectedId) {
            MaterialTheme.colorScheme.primary.copy(alpha = 0.18f)
        } else {
            MaterialTheme.colorScheme.surface
        }
        // Keyed on onSelect and node, so the click handler is rebuilt only when one of them
        // changes, not on every recomposition.
        val onClick = remember(onSelect, node) { ServerPickerSelect(onSelect, node) }

        val surfaceContent = ServerPickerRowContent(node, selectedId)

        Surface(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth().dpadFocus(shape),
            shape = shape,
            color = containerColor,
            // Called through a lambda: an object of a composable function type can't be handed on
            // as the function value itself.
            content = { surfaceContent() },
        )
    }
}
