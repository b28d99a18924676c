/*
 * Wraps a single token string in a value that kotlinx.serialization can encode and decode.
 */
package net.telmevik.client.data

import kotlinx.serialization.Serializable

@Serializable
data class ProfileAccessToken(val token: String)
