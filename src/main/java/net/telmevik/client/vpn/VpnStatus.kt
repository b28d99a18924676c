package net.telmevik.client.vpn

/**
 * UI-facing tunnel status. [bytesIn]/[bytesOut] are traffic byte counters, `0` by default;
 * [connectedSince] is the time the tunnel connected, if any. [serverName] names the server the
 * tunnel was brought up toward.
 */
data class VpnStatus(
    val state: VpnState = VpnState.DISCONNECTED,
    val message: String = "",
    val serverName: String? = null,
    val localIp: String? = null,
    val bytesIn: Long = 0,
    val bytesOut: Long = 0,
    val connectedSince: Long? = null
)
