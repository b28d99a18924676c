/*
 * Function object that passes each chosen LoginMethod unchanged to the view model's
 * selectLoginMethod.
 */
package net.telmevik.client

import net.telmevik.client.ui.AppViewModel
import net.telmevik.client.ui.LoginMethod

class SelectLoginMethodAction(private val viewModel: AppViewModel) : (LoginMethod) -> Unit {
    override fun invoke(method: LoginMethod) {
        viewModel.selectLoginMethod(method)
    }
}
