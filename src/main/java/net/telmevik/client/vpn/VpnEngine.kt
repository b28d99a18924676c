package net.telmevik.client.vpn

import android.content.Context
import android.content.Intent
import kotlinx.coroutines.flow.StateFlow

/**
 * Abstraction over the VPN tunnel.
 *
 * [connect] and [disconnect] are `suspend`; callers dispatch them on a background coroutine.
 */
interface VpnEngine {

    /** Live tunnel status for the UI. */
    val status: StateFlow<VpnStatus>

    /**
     * Begin establishing the tunnel; the outcome arrives via [status]. Requires VPN consent
     * (see [prepareIntent]). [username] and [password] are optional credentials for the profile.
     */
    suspend fun connect(
        context: Context,
        ovpnConfig: String,
        serverName: String,
        username: String? = null,
        password: String? = null,
        options: VpnConnectOptions = VpnConnectOptions()
    )

    /** Tear down the tunnel. */
    suspend fun disconnect(context: Context)

    /** Persist (or clear) the "restore this tunnel after reboot" preference. */
    fun setBootRestore(context: Context, enabled: Boolean)

    /**
     * If the system still needs the user to grant VPN consent, returns the intent to launch;
     * otherwise null and the tunnel can be opened right away.
     */
    fun prepareIntent(context: Context): Intent?
}
