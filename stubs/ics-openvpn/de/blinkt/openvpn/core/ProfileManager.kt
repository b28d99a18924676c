// Stand-in for the ics-openvpn library (not served by any registry): only what this app calls,
// written from its callers. No real tunnel, no native code, no network.
package de.blinkt.openvpn.core

import android.content.Context
import de.blinkt.openvpn.VpnProfile

/** Keeps the known profiles by UUID and records them in the library's preferences. */
class ProfileManager private constructor() {
    private val profiles = LinkedHashMap<String, VpnProfile>()

    fun addProfile(profile: VpnProfile) {
        synchronized(profiles) { profiles[profile.getUUIDString()] = profile }
    }

    fun saveProfileList(context: Context) {
        val uuids = synchronized(profiles) { profiles.keys.toSet() }
        prefs(context).edit().putStringSet("vpnlist", uuids).apply()
    }

    companion object {
        private var instance: ProfileManager? = null

        /**
         * Starts empty and never reads the saved list, unlike the library, which loads stored
         * profiles.
         */
        @JvmStatic @Synchronized
        fun getInstance(context: Context): ProfileManager = instance ?: ProfileManager().also { instance = it }

        /**
         * Stores only a one-line summary, not the whole profile the library keeps.
         */
        @JvmStatic
        fun saveProfile(context: Context, profile: VpnProfile) {
            prefs(context).edit()
                .putString("profile_" + profile.getUUIDString(), "${profile.mName} ${profile.mServerName}:${profile.mServerPort}")
                .apply()
        }

        @JvmStatic
        fun get(context: Context, uuid: String?): VpnProfile? =
            uuid?.let { id -> getInstance(context).profiles.let { synchronized(it) { it[id] } } }

        @JvmStatic
        fun setConntectedVpnProfileDisconnected(context: Context) {
            prefs(context).edit().remove("lastConnectedProfile").apply()
        }

        internal fun setConnectedVpnProfile(context: Context, profile: VpnProfile) {
            prefs(context).edit().putString("lastConnectedProfile", profile.getUUIDString()).apply()
        }

        private fun prefs(context: Context) = context.getSharedPreferences("VPNList", Context.MODE_PRIVATE)
    }
}
