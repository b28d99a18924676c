package net.telmevik.client.data

import kotlinx.serialization.Serializable

/** A fresh token pair from /auth/refresh. */
@Serializable
data class TokenResponse(val accessToken: String, val refreshToken: String)
