/*
 * When the UI state flags an auto-connect, marks it handled and hands it to requestConnect, which
 * connects now or first asks for VPN consent.
 */
package net.telmevik.client

import androidx.compose.runtime.State
import net.telmevik.client.ui.AppViewModel
import net.telmevik.client.ui.UiState

class AutoConnectCheck(
    private val viewModel: AppViewModel,
    private val ui: State<UiState>,
    private val activity: MainActivity,
) {
    fun run() {
        if (ui.value.autoConnectPending) {
            viewModel.autoConnectHandled()
            requestConnect(viewModel, activity)
        }
    }
}
