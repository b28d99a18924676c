package net.telmevik.client.config

/**
 * Brand background settings compiled into the app.
 *
 * @property HAS_IMAGE Whether the brand ships its own background image.
 * @property KEY The brand `background_key` to use (e.g. `"waves"`).
 */
object BrandBackground {
    /**
     * These are const values inlined at their call sites, so changing them means rebuilding.
     */
    const val HAS_IMAGE: Boolean = false
    const val KEY: String = "waves"
}
