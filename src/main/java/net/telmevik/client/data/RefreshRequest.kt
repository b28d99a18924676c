package net.telmevik.client.data

import kotlinx.serialization.Serializable

/** Body of /auth/refresh and /auth/logout. */
@Serializable
data class RefreshRequest(val refreshToken: String)
