/*
 * Lets the user pick apps that bypass the VPN: it queries the package manager for launcher and TV
 * launcher activities, builds a sorted list of labelled apps once, and shows each with a switch
 * reflecting the caller's excluded set. Tapping a row only reports its package name, so the caller
 * owns the excluded set and keeps it.
 */
package net.telmevik.client.ui

import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap

/** The launchable apps, each with a switch that keeps it out of the tunnel. */
@Composable
fun SplitTunnelScreen(
    excluded: Set<String>,
    vpnConnected: Boolean,
    onSetExcluded: (String) -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // remember has no key, so the list is built once while the screen stays in composition; apps
    // installed meanwhile appear only after leaving and returning.
    val apps = remember {
        val pm = context.packageManager
        // Both categories are queried so phone and TV launchers count; an app found by both is
        // kept once by package name, this app is dropped, and sorting by lowercased label puts
        // "apple" before "Banana".
        listOf(Intent.CATEGORY_LAUNCHER, Intent.CATEGORY_LEANBACK_LAUNCHER)
            .flatMap { pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(it), 0) }
            .distinctBy { it.activityInfo.packageName }
            .filter { it.activityInfo.packageName != context.packageName }
            .map { info ->
                InstalledApp(
                    packageName = info.activityInfo.packageName,
                    label = info.loadLabel(pm).toString(),
                    icon = runCatching { info.loadIcon(pm).toBitmap(48, 48).asImageBitmap() }.getOrNull(),
                )
            }
            .sortedBy { it.label.lowercase() }
    }
    ScreenColumn(title = "Split tunnelling", onBack = onBack, scroll = false) {
        Text("Apps switched on here bypass the VPN.", color = MaterialTheme.colorScheme.onBackground)
        // A hint only; nothing here touches a running tunnel.
        if (vpnConnected) Text("Changes apply on the next connect.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        if (apps.isEmpty()) Text("No apps found", color = MaterialTheme.colorScheme.onBackground)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The key is the package name, which the distinctBy above keeps unique, as lazy list
            // keys must be.
            items(apps, key = { it.packageName }) { app ->
                val off = app.packageName in excluded
                // The row is the toggle: the new checked value is dropped and only the package
                // name is passed, and the Switch has no handler of its own.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .dpadFocus()
                        .toggleable(value = off, onValueChange = { onSetExcluded(app.packageName) }, role = Role.Switch),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // An icon that failed to load is null, so the row shows no image but keeps its
                    // spacer and text.
                    app.icon?.let { Image(it, contentDescription = null, modifier = Modifier.size(32.dp)) }
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(app.label, color = MaterialTheme.colorScheme.onSurface)
                        Text(app.packageName, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    Switch(checked = off, onCheckedChange = null)
                }
            }
        }
    }
}
