/*
 * Serializable record for one available update: package, version, size, SHA-256 digest and
 * download URL.
 */
package net.telmevik.client.data

import kotlinx.serialization.Serializable

/**
 * Decoding accepts input without appName or notes, which fall back to null and an empty string.
 */
@Serializable
data class UpdateManifest(
    val packageId: String,
    val appName: String? = null,
    val versionCode: Int,
    val versionName: String,
    val sizeBytes: Long,
    val sha256: String,
    val url: String,
    val notes: String = "",
)
