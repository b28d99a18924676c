/*
 * Carries an access token and a refresh token as one kotlinx.serialization-serializable value.
 */
package net.telmevik.client.data

import kotlinx.serialization.Serializable

@Serializable
data class LoginResponse(val accessToken: String, val refreshToken: String)
