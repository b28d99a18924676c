// Stand-in for the ics-openvpn library (not served by any registry): only what this app calls,
// written from its callers. No real tunnel, no native code, no network.
package de.blinkt.openvpn.core

import java.util.concurrent.CopyOnWriteArrayList

/** Broadcasts the engine's state changes to the registered listeners. */
object VpnStatus {
    fun interface StateListener {
        fun updateState(state: String, detail: String)
    }

    private val listeners = CopyOnWriteArrayList<StateListener>()

    @Volatile var lastState: String = "NOPROCESS"
        private set

    /**
     * No replay of the last state to a new listener, unlike the library.
     */
    @JvmStatic fun addStateListener(listener: StateListener) { listeners.add(listener) }

    @JvmStatic fun removeStateListener(listener: StateListener) { listeners.remove(listener) }

    @JvmStatic
    fun updateStateString(state: String, detail: String) {
        lastState = state
        listeners.forEach { it.updateState(state, detail) }
    }
}
