/*
 * Wraps the view model's bootstrap call in an object with a run method.
 */
package net.telmevik.client

import net.telmevik.client.ui.AppViewModel

class BootstrapRunner(private val viewModel: AppViewModel) {
    fun run() {
        viewModel.bootstrap()
    }
}
