/*
 * Supplies the shared frame for the screens: a full-size padded column on the theme background
 * with a title row, an optional Back button and the caller's content, plus a switch row whose
 * whole area toggles. Screens holding a lazy list pass scroll = false so the frame doesn't scroll
 * around it.
 */
package net.telmevik.client.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/** The screens' common frame: a title with an optional Back, then a scrolling column. */
@Composable
internal fun ScreenColumn(
    title: String,
    onBack: (() -> Unit)?,
    scroll: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Background comes before padding so the colour fills the padded margin; scrolling comes after
    // it so content scrolls inside the margin.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(24.dp)
            .then(if (scroll) Modifier.verticalScroll(rememberScrollState()) else Modifier),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The title's weight takes the spare width, pushing Back to the far end.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                title,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.headlineSmall,
                color = MaterialTheme.colorScheme.onBackground,
            )
            // A null onBack drops the button entirely, as the Home and Login screens pass.
            if (onBack != null) {
                TextButton(onClick = onBack, modifier = Modifier.dpadFocus()) { Text("Back") }
            }
        }
        content()
    }
}

/** A labelled switch whose whole row toggles, so a remote or a tap anywhere on it works. */
@Composable
internal fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The row carries the toggleable with Role.Switch and the Switch gets no handler, so input
    // lands once on the row and accessibility sees one switch.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .dpadFocus()
            .toggleable(value = checked, onValueChange = onChange, role = Role.Switch)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurface)
        Switch(checked = checked, onCheckedChange = null)
    }
}
