/*
 * Serializable activation result: two tokens, the user, and branding, which stays null when
 * omitted.
 */
package net.telmevik.client.data

import kotlinx.serialization.Serializable

@Serializable
data class ActivateResponse(
    val accessToken: String,
    val refreshToken: String,
    val user: ActivatedUser,
    val branding: Branding? = null,
)
