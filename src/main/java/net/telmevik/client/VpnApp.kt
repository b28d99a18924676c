/*
 * Builds the app-wide services once when the process starts and keeps the API client's pooled
 * connections in step with network changes. onCreate creates the token store first, because the
 * API client and runtime branding both read from it, then gives the API client to the update
 * checker. It then registers a connectivity callback that drops idle connections whenever a
 * network appears or is lost. Registration failures are logged, and eviction failures are ignored.
 */
package net.telmevik.client

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest

import de.blinkt.openvpn.core.ICSOpenVPNApplication

import net.telmevik.client.brand.RuntimeBranding
import net.telmevik.client.data.ApiClient
import net.telmevik.client.data.TokenStore
import net.telmevik.client.diag.DiagnosticsLog
import net.telmevik.client.update.UpdateChecker
import net.telmevik.client.vpn.IcsOpenVpnEngine
import net.telmevik.client.vpn.VpnEngine

/**
 * Application holding the app-wide singletons: token store, API client, VPN engine and
 * update checker.
 */
class VpnApp : ICSOpenVPNApplication() {

    /**
     * These lateinit fields are set only in onCreate, so reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var tokenStore: TokenStore
        private set
    lateinit var api: ApiClient
        private set
    lateinit var vpnEngine: VpnEngine
        private set
    lateinit var updateChecker: UpdateChecker
        private set

    override fun onCreate() {
        super.onCreate()
        tokenStore = TokenStore(this)
        api = ApiClient(tokenStore)
        vpnEngine = IcsOpenVpnEngine()
        updateChecker = UpdateChecker(api)
        // Restores stored branding, so it must run after tokenStore is assigned.
        RuntimeBranding.init(tokenStore)
        watchNetworkChanges()
    }

    /**
     * Pooled connections do not survive a network handover, so idle connections are dropped
     * whenever a network becomes available or is lost.
     */
    private fun watchNetworkChanges() {
        // If the service is unavailable, network watching is skipped without logging.
        val connectivity = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        // Internet-capable networks; removing NOT_VPN lets VPN networks match as well.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        // Any exception from registration becomes a logged warning instead of failing onCreate.
        val registered = runCatching {
            connectivity.registerNetworkCallback(request, object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) = evict("a network became available")
                override fun onLost(network: Network) = evict("a network was lost")
            })
        }
        registered.onFailure { DiagnosticsLog.w(TAG, "could not watch network changes: ${it.message}") }
    }

    private fun evict(reason: String) {
        DiagnosticsLog.d(TAG, "dropping pooled connections: $reason")
        // Exceptions are discarded so a network callback never throws.
        runCatching { api.evictConnections() }
    }

    private companion object {
        const val TAG = "VpnApp"
    }
}
