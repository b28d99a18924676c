package net.telmevik.client.ui

import net.telmevik.client.data.VpnNode

/** Maps a list index to the content type of the server at that index. */
class ServerPickerContentType(
    private val contentType: (VpnNode) -> Int,
    private val items: List<VpnNode>,
) : (Int) -> Int {
    override fun invoke(index: Int): Int {
        // An index outside items throws IndexOutOfBoundsException.
        val node = items[index]
        return contentType(node)
    }
}
