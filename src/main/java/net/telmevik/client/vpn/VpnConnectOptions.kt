package net.telmevik.client.vpn

/**
 * Options carried alongside the `.ovpn`/credentials for a single connect.
 *
 *  - [reconnectOnBoot]: whether the tunnel should be brought up again after a reboot.
 *  - [excludedApps]: package names the user turned off per-app routing for. Empty by default.
 *  - [allowedApps]: an optional explicit set of apps to restrict the tunnel to; `null` by default.
 */
data class VpnConnectOptions(
    val reconnectOnBoot: Boolean = false,
    val excludedApps: Set<String> = emptySet(),
    val allowedApps: Set<String>? = null
)
