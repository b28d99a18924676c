/*
 * Function object that forwards each invocation to the view model's dismissInstallPermission.
 */
package net.telmevik.client

import net.telmevik.client.ui.AppViewModel

class DismissInstallPermissionAction(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.dismissInstallPermission()
    }
}
