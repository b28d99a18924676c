package net.telmevik.client.brand

import androidx.compose.ui.graphics.Color
import net.telmevik.client.ui.theme.readableOn

/**
 * Build-time brand values: name, slug, colours, logo, background and update feed.
 */
object Brand {
    /** Configured app name. */
    val appName: String = net.telmevik.client.config.AppConfig.valueOr("ACMETUNNEL", "VPN Client")

    /** No baked background image. */
    fun backgroundImage(context: android.content.Context): Int? = null

    /** Key of the launch-screen background to render. */
    val backgroundKey: String = "waves"

    /** Baked logo resource. */
    val logo: Int = net.telmevik.client.R.drawable.brand_logo

    /** Theme brand colours. */
    val primary: Color = net.telmevik.client.ui.theme.BrandPrimaryDark
    val accent: Color = net.telmevik.client.ui.theme.BrandAccent

    /** Readable on-colours for the primary and accent colours. */
    val onPrimary: Color = primary.readableOn()
    /**
     * Object properties initialise in declaration order. These must stay below primary and accent,
     * or they would read unset colours.
     */
    val onAccent: Color = accent.readableOn()

    /** Update feed URL for this app. */
    val updateFeedUrl: String = net.telmevik.client.config.AppConfig.updateFeedUrl("net.acmetunnel.client")

    /** Brand slug; "dev" when none is configured. */
    val slug: String = net.telmevik.client.config.AppConfig.brandSlug("net.acmetunnel.client").ifEmpty { "dev" }
}
