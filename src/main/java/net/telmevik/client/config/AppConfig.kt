package net.telmevik.client.config

/**
 * Build-time brand configuration for this app.
 *
 * Values still in the `__TOKEN__` form are placeholders that were not
 * filled in; [valueOr] treats them as missing and returns the fallback.
 */
object AppConfig {
    const val API_BASE_URL = "https://login.provider.example"
    const val APP_NAME = "VPNIO"
    const val PRIMARY_COLOR = "#E5E7EB"
    const val ACCENT_COLOR = "#D1D5DB"
    const val SECONDARY_COLOR = "#D1D5DB"
    const val SUPPORT_EMAIL = "__SUPPORT_EMAIL__"
    const val WEBSITE_URL = "__WEBSITE_URL__"
    const val PRIVACY_POLICY_URL = "__PRIVACY_POLICY_URL__"
    const val TERMS_URL = "__TERMS_URL__"

    /**
     * Only a "__" prefix is checked here, while valueOr needs both prefix and suffix. A value like
     * "__x" therefore counts as not injected yet is still returned as-is by valueOr.
     */
    fun isInjected(): Boolean = !API_BASE_URL.startsWith("__") && !APP_NAME.startsWith("__")
    fun valueOr(raw: String, fallback: String): String =
        if (raw.startsWith("__") && raw.endsWith("__")) fallback else raw

    /** The JVM system property `api.base.url`, when set, points the app at another server. */
    fun apiBase(): String =
        (System.getProperty("api.base.url") ?: valueOr(API_BASE_URL, "https://login.provider.example")).trimEnd('/')

    /** This brand's slug. Falls back to the part of the applicationId after
     *  the last `.b` (`...b<slug>`) when no fixed slug is set. */
    fun brandSlug(applicationId: String): String {
        val gradleSlug = "vpnio"
        if (gradleSlug.isNotEmpty()) return gradleSlug
        // Blank if the id doesn't contain ".b".
        return applicationId.substringAfterLast(".b", "")
    }

    /** This brand's update-feed URL. Empty when no slug can be derived. */
    fun updateFeedUrl(applicationId: String): String {
        val slug = brandSlug(applicationId)
        // Returning "" here avoids building a URL ending in "/app//manifest.json".
        if (slug.isEmpty()) return ""
        return "${apiBase()}/app/$slug/manifest.json"
    }
}
