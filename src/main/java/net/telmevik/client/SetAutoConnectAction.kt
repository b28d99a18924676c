/*
 * Function object forwarding each Boolean it receives to the view model's setAutoConnect.
 */
package net.telmevik.client

import net.telmevik.client.ui.AppViewModel

class SetAutoConnectAction(private val viewModel: AppViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setAutoConnect(enabled)
    }
}
