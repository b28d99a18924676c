/*
 * Function object that passes each VpnNode it receives straight to the view model's selectNode.
 */
package net.telmevik.client

import net.telmevik.client.data.VpnNode
import net.telmevik.client.ui.AppViewModel

class SelectNodeAction(private val viewModel: AppViewModel) : (VpnNode) -> Unit {
    override fun invoke(node: VpnNode) {
        viewModel.selectNode(node)
    }
}
