package net.telmevik.client.ui

import androidx.compose.ui.graphics.ImageBitmap

/**
 * An installed app: its package name, display label and optional icon.
 */
data class InstalledApp(
    val packageName: String,
    val label: String,
    val icon: ImageBitmap?,
)
