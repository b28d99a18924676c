/*
 * Function object that forwards each invocation to the view model's dismissUpdateNotice.
 */
package net.telmevik.client

import net.telmevik.client.ui.AppViewModel

class DismissUpdateNoticeAction(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.dismissUpdateNotice()
    }
}
