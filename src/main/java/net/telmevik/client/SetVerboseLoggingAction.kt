/*
 * Function object that forwards each Boolean it receives to the view model's setVerboseLogging.
 */
package net.telmevik.client

import net.telmevik.client.ui.AppViewModel

class SetVerboseLoggingAction(private val viewModel: AppViewModel) : (Boolean) -> Unit {
    override fun invoke(verbose: Boolean) {
        viewModel.setVerboseLogging(verbose)
    }
}
