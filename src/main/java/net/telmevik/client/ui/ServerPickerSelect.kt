/*
 * Binds a node to the selection callback so a row's click passes that node on.
 */
package net.telmevik.client.ui

import net.telmevik.client.data.VpnNode

/** Click handler of one server row: hands its node to the picker's selection callback. */
class ServerPickerSelect(
    private val onSelect: (VpnNode) -> Unit,
    private val node: VpnNode,
) : () -> Unit {
    override fun invoke() {
        onSelect(node)
    }
}
