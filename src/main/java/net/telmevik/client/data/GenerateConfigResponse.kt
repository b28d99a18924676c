/*
 * Serializable reply holding ovpnConfig; the other three fields may be absent and default to null.
 */
package net.telmevik.client.data

import kotlinx.serialization.Serializable

@Serializable
data class GenerateConfigResponse(
    val ovpnConfig: String,
    val certId: String? = null,
    val vpnUsername: String? = null,
    val vpnPassword: String? = null
)
