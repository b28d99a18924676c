package net.telmevik.client.brand

import android.content.Context

import androidx.compose.ui.graphics.Color

import java.io.File

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

import net.telmevik.client.data.ApiClient
import net.telmevik.client.data.Branding
import net.telmevik.client.data.TokenStore
import net.telmevik.client.diag.DiagnosticsLog

/**
 * Branding served at runtime, persisted in the token store and exposed as state flows,
 * with the logo and background images cached on disk.
 */
object RuntimeBranding {
    private const val TAG = "RuntimeBranding"

    /**
     * Payloads with fields this client doesn't know still decode instead of failing.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private val _branding = MutableStateFlow<Branding?>(null)
    val branding: StateFlow<Branding?> = _branding.asStateFlow()

    /**
     * Bumped whenever the cached file changes. The path stays the same, so observers need this to
     * know they should reload the image.
     */
    private val _logoVersion = MutableStateFlow(0)
    val logoVersion: StateFlow<Int> = _logoVersion.asStateFlow()

    private val _backgroundVersion = MutableStateFlow(0)
    val backgroundVersion: StateFlow<Int> = _backgroundVersion.asStateFlow()

    /** Cached runtime logo. */
    fun logoFile(context: Context): File = File(context.filesDir, LOGO_FILE)

    /** Cached runtime background image. */
    fun backgroundFile(context: Context): File = File(context.filesDir, BACKGROUND_FILE)

    /** The name to render — the runtime app name wins, the baked default otherwise. */
    val appName: String get() = _branding.value?.appName ?: Brand.appName

    /** Parse a #RRGGBB / #AARRGGBB hex color; null for blank or invalid input. */
    fun parseColor(hex: String?): Color? {
        // Null input gives null. Surrounding whitespace and one leading '#' are dropped.
        val value = hex?.trim()?.removePrefix("#") ?: return null
        if (value.length != 6 && value.length != 8) return null
        val argb = value.toLongOrNull(16) ?: return null
        // Six digits get full opacity: "1A2B3C" becomes 0xFF1A2B3C. Eight digits keep their own
        // alpha: "801A2B3C" stays 0x801A2B3C.
        val full = if (value.length == 6) argb or 0xFF000000L else argb
        return Color(full)
    }

    fun init(store: TokenStore) {
        // With nothing stored the state stays null, so the baked defaults apply.
        val stored = store.brandingJson ?: return
        // Only the in-memory state falls back to null; the stored text is left as is.
        _branding.value = runCatching { json.decodeFromString(Branding.serializer(), stored) }
            .onFailure { DiagnosticsLog.w(TAG, "stored branding unreadable, discarding") }
            .getOrNull()
    }

    /**
     * Persist a fresh branding payload: name/colour state updates immediately, then the logo
     * and background images are re-fetched. A null payload reverts to the baked defaults.
     */
    suspend fun apply(context: Context, store: TokenStore, api: ApiClient, newBranding: Branding?) {
        if (newBranding == null) {
            clear(context, store)
            return
        }
        // Stored before the flow updates, so init on the next launch restores what observers were
        // shown.
        store.brandingJson = json.encodeToString(Branding.serializer(), newBranding)
        _branding.value = newBranding
        DiagnosticsLog.i(TAG, "branding applied: name=${newBranding.appName} background=${newBranding.backgroundKey}")

        // Images are fetched after the state update, so the name and colours show without waiting.
        // Each image is handled independently.
        cacheImage(context, api, newBranding.logoUrl, LOGO_FILE, _logoVersion, "logo")
        cacheImage(context, api, newBranding.backgroundImageUrl, BACKGROUND_FILE, _backgroundVersion, "background")
    }

    /** Re-download one image into its cache file (a blank url deletes the file).
     *  A failed fetch keeps the previous cache untouched; writing to a temporary file and
     *  renaming it avoids leaving a truncated image in place. */
    private suspend fun cacheImage(
        context: Context, api: ApiClient, url: String?, file: String, version: MutableStateFlow<Int>, kind: String,
    ) {
        val target = File(context.filesDir, file)
        if (url.isNullOrBlank()) {
            // The version bumps only when a file was actually removed, avoiding needless reloads.
            if (target.delete()) version.value = version.value + 1
            return
        }
        val bytes = api.fetchBrandImage(url)
        if (bytes != null && bytes.isNotEmpty()) {
            runCatching {
                val tmp = File(context.filesDir, "$file.tmp")
                tmp.writeBytes(bytes)
                // If the rename fails, the temporary file is removed and the previous cache
                // remains.
                if (!tmp.renameTo(target)) tmp.delete()
            }.onFailure { DiagnosticsLog.w(TAG, "could not cache the brand $kind") }
            version.value = version.value + 1
        } else {
            DiagnosticsLog.w(TAG, "brand $kind fetch failed; keeping the previous image")
        }
    }

    /**
     * Reverts to the baked defaults. Versions bump only for cached files that existed.
     */
    fun clear(context: Context, store: TokenStore) {
        store.brandingJson = null
        _branding.value = null
        if (logoFile(context).delete()) _logoVersion.value = _logoVersion.value + 1
        if (backgroundFile(context).delete()) _backgroundVersion.value = _backgroundVersion.value + 1
    }

    /**
     * Both files live in filesDir, each with a ".tmp" sibling during writes.
     */
    private const val LOGO_FILE = "brand_logo_runtime.png"
    private const val BACKGROUND_FILE = "brand_background_runtime.png"
}
