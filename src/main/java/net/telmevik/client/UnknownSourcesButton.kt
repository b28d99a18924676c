/*
 * Composable "Allow" text button whose click has the activity try each unknown-sources settings
 * intent from the view model until one opens.
 */
package net.telmevik.client

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import net.telmevik.client.ui.AppViewModel

@Composable
fun UnknownSourcesButton(
    activity: MainActivity,
    model: AppViewModel,
) {
    TextButton(
        onClick = { activity.openUnknownSourcesSettings(model) },
    ) {
        Text("Allow")
    }
}
