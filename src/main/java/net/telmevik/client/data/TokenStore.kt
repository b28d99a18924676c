/*
 * Persists login tokens, app switches, remembered sign-in fields, the last node with its cached
 * profile and VPN credentials, and a branding JSON, all as keys in one SharedPreferences file.
 * Each property reads the prefs on every access and writes through its own apply(), so nothing is
 * held in fields and a write is seen by the next read at once. Nullable strings go through
 * putString, which turns null into a key removal.
 */
package net.telmevik.client.data

import android.content.Context
import android.content.SharedPreferences

/**
 * Session tokens, user settings, remembered credentials and the connect cache, kept in one
 * private SharedPreferences file. Setting a nullable value to null removes its key.
 */
class TokenStore(context: Context) {

    /**
     * The application context is used, so the store never keeps a shorter-lived Context alive.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    val accessToken: String? get() = prefs.getString("accessToken", null)

    val refreshToken: String? get() = prefs.getString("refreshToken", null)

    /**
     * Both tokens go in one edit, so a reader never sees a new access token beside an old refresh
     * token.
     */
    fun saveTokens(access: String, refresh: String) {
        prefs.edit().putString("accessToken", access).putString("refreshToken", refresh).apply()
    }

    /**
     * Only the access token is checked; a stored refresh token alone does not count as logged in.
     */
    val isLoggedIn: Boolean get() = !accessToken.isNullOrBlank()

    /** Wipes the whole store, settings and remembered credentials included. */
    fun clear() {
        // apply() updates the in-memory prefs at once and writes to disk in the background, so a
        // read right after this already sees every default.
        prefs.edit().clear().apply()
    }

    var autoConnect: Boolean
        get() = prefs.getBoolean("autoConnect", false)
        set(value) = prefs.edit().putBoolean("autoConnect", value).apply()

    var verboseLogging: Boolean
        get() = prefs.getBoolean("verboseLogging", false)
        set(value) = prefs.edit().putBoolean("verboseLogging", value).apply()

    var reconnectOnBoot: Boolean
        get() = prefs.getBoolean("reconnectOnBoot", false)
        set(value) = prefs.edit().putBoolean("reconnectOnBoot", value).apply()

    /**
     * The getter returns a copy and the setter stores a new HashSet, so the caller and the prefs
     * never share one mutable set; a missing key reads as empty.
     */
    var splitTunnelExcludedApps: Set<String>
        get() = prefs.getStringSet("splitTunnelExcludedApps", null)?.toSet() ?: emptySet()
        set(value) = prefs.edit().putStringSet("splitTunnelExcludedApps", HashSet(value)).apply()

    /** Remember me; on by default, as in the UI state. */
    var rememberCredentials: Boolean
        get() = prefs.getBoolean("rememberCredentials", true)
        set(value) = prefs.edit().putBoolean("rememberCredentials", value).apply()

    var rememberedPin: String?
        get() = prefs.getString("rememberedPin", null)
        set(value) = putString("rememberedPin", value)

    var rememberedUsername: String?
        get() = prefs.getString("rememberedUsername", null)
        set(value) = putString("rememberedUsername", value)

    var rememberedPassword: String?
        get() = prefs.getString("rememberedPassword", null)
        set(value) = putString("rememberedPassword", value)

    /**
     * Removes only the three remembered fields; the rememberCredentials flag keeps its value.
     */
    fun clearRememberedCredentials() {
        prefs.edit().remove("rememberedPin").remove("rememberedUsername").remove("rememberedPassword").apply()
    }

    var lastNodeId: String?
        get() = prefs.getString("lastNodeId", null)
        set(value) = putString("lastNodeId", value)

    /** The last profile received, for [lastNodeId] only. */
    var cachedProfile: String?
        get() = prefs.getString("cachedProfile", null)
        set(value) = putString("cachedProfile", value)

    var cachedVpnUsername: String?
        get() = prefs.getString("cachedVpnUsername", null)
        set(value) = putString("cachedVpnUsername", value)

    var cachedVpnPassword: String?
        get() = prefs.getString("cachedVpnPassword", null)
        set(value) = putString("cachedVpnPassword", value)

    var brandingJson: String?
        get() = prefs.getString("brandingJson", null)
        set(value) = putString("brandingJson", value)

    /**
     * Null removes the key, so the getter then falls back to its default null rather than reading
     * a stored value.
     */
    private fun putString(key: String, value: String?) {
        prefs.edit().apply { if (value == null) remove(key) else putString(key, value) }.apply()
    }

    private companion object {
        const val FILE = "tokens"
    }
}
