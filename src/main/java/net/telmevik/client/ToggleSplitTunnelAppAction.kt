/*
 * Function object forwarding each package-name string to the view model's toggleSplitTunnelApp.
 */
package net.telmevik.client

import net.telmevik.client.ui.AppViewModel

class ToggleSplitTunnelAppAction(private val viewModel: AppViewModel) : (String) -> Unit {
    override fun invoke(packageName: String) {
        viewModel.toggleSplitTunnelApp(packageName)
    }
}
