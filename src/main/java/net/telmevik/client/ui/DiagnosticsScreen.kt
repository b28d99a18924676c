/*
 * Shows the diagnostics log as a lazy list that jumps to the newest line whenever the line count
 * changes.
 */
package net.telmevik.client.ui

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import kotlinx.coroutines.Dispatchers
import net.telmevik.client.diag.DiagnosticsLog

/** The in-app log, newest line last, kept scrolled to the end. */
@Composable
fun DiagnosticsScreen(onBack: () -> Unit) {
    // Lines are written from any thread; they are shown from the main one.
    val lines by DiagnosticsLog.lines.collectAsState(context = Dispatchers.Main)
    val list = rememberLazyListState()
    // Keyed on the count, so the effect reruns each time it changes; the empty check avoids
    // scrolling to index -1.
    LaunchedEffect(lines.size) { if (lines.isNotEmpty()) list.scrollToItem(lines.size - 1) }
    // Frame scrolling is off because the LazyColumn scrolls itself and can't sit inside a vertical
    // scroll of unbounded height.
    ScreenColumn(title = "Diagnostics", onBack = onBack, scroll = false) {
        LazyColumn(state = list) {
            items(lines) { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onBackground) }
        }
    }
}
