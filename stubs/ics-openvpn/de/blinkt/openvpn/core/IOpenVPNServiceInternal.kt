// Stand-in for the ics-openvpn library (not served by any registry): only what this app calls,
// written from its callers. No real tunnel, no native code, no network.
package de.blinkt.openvpn.core

import android.os.Binder
import android.os.IBinder

/** The service's binder interface: the app asks it to stop the tunnel. */
interface IOpenVPNServiceInternal {
    fun stopVPN(replaceConnection: Boolean): Boolean

    abstract class Stub : Binder(), IOpenVPNServiceInternal {
        companion object {
            /**
             * Casts only; a remote binder gives null, unlike the library.
             */
            @JvmStatic
            fun asInterface(binder: IBinder?): IOpenVPNServiceInternal? = binder as? IOpenVPNServiceInternal
        }
    }
}
