// Stand-in for the ics-openvpn library (not served by any registry): only what this app calls,
// written from its callers. No real tunnel, no native code, no network.
package de.blinkt.openvpn

import java.util.UUID

/** One parsed connection profile, with the public fields the app sets before starting it. */
class VpnProfile(@JvmField var mName: String) {
    @JvmField var mServerName: String = ""
    @JvmField var mServerPort: String = "1194"
    @JvmField var mUseUdp: Boolean = true
    /** The profile carries auth-user-pass: it needs [mUsername] and [mPassword]. */
    @JvmField var mAuthUserPass: Boolean = false
    @JvmField var mUsername: String? = null
    @JvmField var mPassword: String? = null
    @JvmField var mAllowedAppsVpn: HashSet<String> = HashSet()
    @JvmField var mAllowedAppsVpnAreDisallowed: Boolean = true

    private val uuid: UUID = UUID.randomUUID()

    fun getUUIDString(): String = uuid.toString()
}
