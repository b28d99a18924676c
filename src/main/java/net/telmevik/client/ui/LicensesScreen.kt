/*
 * Lists the bundled third-party libraries, each with its licence, in a fixed order inside the
 * scrolling screen frame.
 */
package net.telmevik.client.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The third-party libraries the app ships, with their licences. */
private val LIBRARIES = listOf(
    "AndroidX (Activity, Compose, Core, Lifecycle)" to "Apache License 2.0",
    "Kotlin standard library" to "Apache License 2.0",
    "kotlinx.coroutines" to "Apache License 2.0",
    "kotlinx.serialization" to "Apache License 2.0",
    "OkHttp and Okio" to "Apache License 2.0",
    "ics-openvpn" to "GNU General Public License v2",
    "OpenVPN" to "GNU General Public License v2",
)

/**
 * Takes only Back; the list is a constant, so nothing shown here changes between compositions.
 */
@Composable
fun LicensesScreen(onBack: () -> Unit) {
    ScreenColumn(title = "Licenses", onBack = onBack) {
        // Each pair is destructured into the library name, shown as a heading, and its licence
        // beneath it.
        LIBRARIES.forEach { (name, licence) ->
            Column {
                Text(name, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onBackground)
                Text(licence, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
