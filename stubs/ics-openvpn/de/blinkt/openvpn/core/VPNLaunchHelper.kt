// Stand-in for the ics-openvpn library (not served by any registry): only what this app calls,
// written from its callers. No real tunnel, no native code, no network.
package de.blinkt.openvpn.core

import android.content.Context
import de.blinkt.openvpn.VpnProfile

/**
 * Starts the stand-in tunnel on its own thread. It reports the connecting states an engine goes
 * through, then AUTH_FAILED when the profile wants credentials it lacks, else CONNECTED; it then
 * stays up until [stopTunnel].
 */
object VPNLaunchHelper {
    private const val STEP_MS = 250L
    private var tunnel: Thread? = null

    @JvmStatic
    @Synchronized
    fun startOpenVpn(profile: VpnProfile, context: Context) {
        tunnel?.interrupt()
        val app = context.applicationContext
        tunnel = Thread({
            try {
                // States follow fixed 250 ms sleeps here, not a real connection as in the library.
                for (state in listOf("RESOLVE", "TCP_CONNECT", "AUTH")) {
                    Thread.sleep(STEP_MS)
                    VpnStatus.updateStateString(state, "$state ${profile.mServerName}:${profile.mServerPort}")
                }
                Thread.sleep(STEP_MS)
                if (profile.mAuthUserPass && (profile.mUsername.isNullOrBlank() || profile.mPassword.isNullOrBlank())) {
                    VpnStatus.updateStateString("AUTH_FAILED", "The server needs a username and password")
                    return@Thread
                }
                ProfileManager.setConnectedVpnProfile(app, profile)
                VpnStatus.updateStateString("CONNECTED", "Connected to ${profile.mServerName}")
                Thread.sleep(Long.MAX_VALUE)
            } catch (_: InterruptedException) {
                VpnStatus.updateStateString("EXITING", "Tunnel closed")
                VpnStatus.updateStateString("NOPROCESS", "")
            }
        }, "openvpn-stand-in").apply { isDaemon = true; start() }
    }

    /** Closes the tunnel; false when none was running. */
    @Synchronized
    internal fun stopTunnel(): Boolean {
        val running = tunnel?.takeIf { it.isAlive } ?: return false
        running.interrupt()
        tunnel = null
        return true
    }
}
