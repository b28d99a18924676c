/*
 * Pairs a username and password in one value that kotlinx.serialization can encode and decode.
 */
package net.telmevik.client.data

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(val username: String, val password: String)
