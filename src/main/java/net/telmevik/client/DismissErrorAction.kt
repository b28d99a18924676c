package net.telmevik.client

import net.telmevik.client.ui.AppViewModel

/**
 * Function object handed to HomeScreen as the error-dismiss callback.
 */
class DismissErrorAction(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() = viewModel.dismissError()
}
