/*
 * Serializable request body asking for a config for one device and node; installId defaults to
 * null.
 */
package net.telmevik.client.data

import kotlinx.serialization.Serializable

@Serializable
data class GenerateConfigRequest(
    val deviceName: String,
    val vpnNodeId: String,
    val installId: String? = null
)
