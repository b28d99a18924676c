/*
 * Invokes the activity's openVpnSettings, which falls back through several settings screens.
 */
package net.telmevik.client

class OpenVpnSettingsAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.openVpnSettings()
    }
}
