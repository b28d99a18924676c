package net.telmevik.client.data

import kotlinx.serialization.Serializable

/**
 * A VPN exit node you can choose to route traffic through.
 */
@Serializable
data class VpnNode(
    val id: String,
    val name: String,
    val hostname: String,
    val port: Int = 1194,
    val isActive: Boolean = true,
    val lastHeartbeatAt: String? = null,
)
