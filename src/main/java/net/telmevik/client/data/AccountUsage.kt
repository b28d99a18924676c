/*
 * Serializable account snapshot with connection counts, package and subscription state.
 */
package net.telmevik.client.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so payloads missing any key still decode.
 */
@Serializable
data class AccountUsage(
    val activeConnections: Int = 0,
    val maxConnections: Int = 0,
    val packageName: String? = null,
    val subscriptionActive: Boolean = false,
    val expiresAt: String? = null,
)
