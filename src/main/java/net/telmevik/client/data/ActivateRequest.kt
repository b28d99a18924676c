/*
 * Serializable activation request that carries a PIN and an optional device name.
 */
package net.telmevik.client.data

import kotlinx.serialization.Serializable

@Serializable
data class ActivateRequest(
    val pin: String,
    val deviceName: String? = null,
)
