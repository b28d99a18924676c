/*
 * Returns a random UUID kept per install in private SharedPreferences, creating and saving it on
 * the first call; returns null on any failure.
 */
package net.telmevik.client.data

import android.content.Context
import java.util.UUID

/**
 * InstallIdentity — UUID estável por instalação do app.
 *
 * Persistido no SharedPreferences do Android.
 */
object InstallIdentity {
    private const val FILE = "install_identity"
    private const val KEY = "installId"

    /**
     * Synchronized so concurrent first calls within this process store only one id.
     */
    @Synchronized
    fun get(context: Context): String? {
        return try {
            val prefs = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            // A blank stored value counts as missing, and a failed commit returns null instead of
            // an id that was never saved.
            prefs.getString(KEY, null)?.takeIf { it.isNotBlank() }
                ?: UUID.randomUUID().toString().also { newId ->
                    if (!prefs.edit().putString(KEY, newId).commit()) return null
                }
        } catch (_: Exception) {
            null
        }
    }
}
