// Stand-in for the ics-openvpn library (not served by any registry): only what this app calls,
// written from its callers. No real tunnel, no native code, no network.
package de.blinkt.openvpn.core

import de.blinkt.openvpn.VpnProfile
import java.io.Reader

/** Reads an .ovpn text: directives one a line, comments and inline <tag> blocks skipped. */
class ConfigParser {
    private val options = LinkedHashMap<String, MutableList<List<String>>>()

    fun parseConfig(reader: Reader) {
        var block: String? = null
        reader.buffered().lineSequence().map { it.trim() }.forEach { line ->
            when {
                block != null -> if (line == "</$block>") block = null
                line.isEmpty() || line.startsWith("#") || line.startsWith(";") -> Unit
                // Inline blocks are skipped whole; the library keeps their contents.
                line.startsWith("<") && line.endsWith(">") -> block = line.removeSurrounding("<", ">")
                else -> {
                    // Splits on whitespace only, unlike the library's parser, which honours quoted
                    // arguments.
                    val words = line.split(Regex("\\s+"))
                    options.getOrPut(words[0].lowercase()) { mutableListOf() }.add(words.drop(1))
                }
            }
        }
    }

    /** Builds the profile; a config with no remote can't be connected and is refused. */
    fun convertProfile(): VpnProfile {
        val remote = options["remote"]?.firstOrNull()?.takeIf { it.isNotEmpty() }
            ?: throw IllegalArgumentException("The profile names no remote server")
        val profile = VpnProfile("converted profile")
        profile.mServerName = remote[0]
        remote.getOrNull(1)?.let { profile.mServerPort = it }
        val proto = remote.getOrNull(2) ?: options["proto"]?.firstOrNull()?.firstOrNull() ?: "udp"
        profile.mUseUdp = proto.startsWith("udp")
        profile.mAuthUserPass = options.containsKey("auth-user-pass")
        return profile
    }
}
