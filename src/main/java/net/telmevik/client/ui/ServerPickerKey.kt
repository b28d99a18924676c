package net.telmevik.client.ui

import net.telmevik.client.data.VpnNode

/** Maps a list index to the key of the server at that index. */
class ServerPickerKey(
    private val key: (VpnNode) -> String,
    private val items: List<VpnNode>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // Throws IndexOutOfBoundsException when index lies outside items.
        val node = items[index]
        return key(node)
    }
}
