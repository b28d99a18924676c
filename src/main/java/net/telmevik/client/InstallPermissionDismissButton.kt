/*
 * Composable "Not now" text button whose click calls the given view model's
 * dismissInstallPermission through a method reference.
 */
package net.telmevik.client

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import net.telmevik.client.ui.AppViewModel

@Composable
fun InstallPermissionDismissButton(model: AppViewModel) {
    TextButton(
        onClick = model::dismissInstallPermission,
    ) {
        Text("Not now")
    }
}
