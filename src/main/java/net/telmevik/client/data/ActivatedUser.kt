/*
 * Serializable user record whose three fields are all required, non-null strings when decoded.
 */
package net.telmevik.client.data

import kotlinx.serialization.Serializable

@Serializable
data class ActivatedUser(val id: String, val username: String, val role: String)
