// Stand-in for the ics-openvpn library (not served by any registry): only what this app calls,
// written from its callers. No real tunnel, no native code, no network.
package de.blinkt.openvpn.core

import android.app.Service
import android.content.Intent
import android.os.IBinder

/** The engine's service; binding with [START_SERVICE] hands out its stop interface. */
class OpenVPNService : Service() {
    private val binder = object : IOpenVPNServiceInternal.Stub() {
        override fun stopVPN(replaceConnection: Boolean): Boolean {
            // A stop with no tunnel running still ends in NOPROCESS, as the engine reports.
            if (!VPNLaunchHelper.stopTunnel()) VpnStatus.updateStateString("NOPROCESS", "")
            return true
        }
    }

    /**
     * Returns the binder for any intent; the library's service does so only for START_SERVICE.
     */
    override fun onBind(intent: Intent?): IBinder = binder

    override fun onDestroy() {
        VPNLaunchHelper.stopTunnel()
        super.onDestroy()
    }

    companion object {
        const val START_SERVICE = "de.blinkt.openvpn.START_SERVICE"
    }
}
