/*
 * Function object forwarding each invocation to the view model's dismissUpdate.
 */
package net.telmevik.client

import net.telmevik.client.ui.AppViewModel

class DismissUpdateAction(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.dismissUpdate()
    }
}
