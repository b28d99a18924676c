// Stand-in for the ics-openvpn library (not served by any registry): only what this app calls,
// written from its callers. No real tunnel, no native code, no network.
package de.blinkt.openvpn.core

import android.app.Application

/** The library's Application base class. */
open class ICSOpenVPNApplication : Application()
