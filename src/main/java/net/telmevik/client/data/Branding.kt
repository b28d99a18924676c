package net.telmevik.client.data

import kotlinx.serialization.Serializable

/**
 * Whitelabel branding served at runtime. Every field may be absent; a missing one keeps the
 * baked default.
 */
@Serializable
data class Branding(
    val appName: String? = null,
    val primaryColor: String? = null,
    val accentColor: String? = null,
    val backgroundColor: String? = null,
    val surfaceColor: String? = null,
    val textColor: String? = null,
    val mutedTextColor: String? = null,
    val logoUrl: String? = null,
    val backgroundImageUrl: String? = null,
    val backgroundKey: String? = null,
)
