package net.telmevik.client

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import net.telmevik.client.diag.DiagnosticsLog
import net.telmevik.client.ui.AppViewModel
import net.telmevik.client.ui.theme.AppTheme

/**
 * File-private, so other files in this package can declare their own TAG.
 */
private const val TAG = "MainActivity"

class MainActivity : ComponentActivity() {

    /**
     * Registered as a field initializer because launchers must be registered before the activity
     * starts. A result connects only when pendingConnect is set, so a stray result cannot start a
     * connect.
     */
    internal val vpnPermissionLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // A recreated activity gets the result before its content has set viewModelRef.
            val vm = viewModelRef ?: ViewModelProvider(this)[AppViewModel::class.java]
            if (it.resultCode == Activity.RESULT_OK && pendingConnect) {
                DiagnosticsLog.i("MainActivity", "VPN consent granted; connecting")
                vm.connect(this)
            } else {
                DiagnosticsLog.w("MainActivity", "VPN consent not granted (resultCode=${it.resultCode})")
                vm.reportConnectDenied()
            }
            // Cleared on every result, granted or denied, so a later unrelated result cannot start
            // a connect.
            pendingConnect = false
        }

    /**
     * The result code is ignored. The view model is told on every return and decides for itself
     * whether install permission is now held.
     */
    private val installPermissionLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            viewModelRef?.installPermissionResolved(this)
        }

    /** True while we're waiting for the user to return from the consent screen. */
    internal var pendingConnect = false

    /** Kept so the consent-result callback can finish a connect it didn't start. */
    internal var viewModelRef: AppViewModel? = null

    fun openUnknownSourcesSettings(vm: AppViewModel) {
        // Try each candidate settings screen until one of them can be opened.
        for (intent in vm.unknownSourcesIntents(this)) {
            // launch throws when no activity handles the intent. runCatching turns that into a
            // move to the next candidate.
            if (runCatching { installPermissionLauncher.launch(intent) }.isSuccess) {
                DiagnosticsLog.i("MainActivity", "opened settings for ${intent.action}")
                return
            }
            DiagnosticsLog.d("MainActivity", "no activity for ${intent.action}")
        }
        DiagnosticsLog.w("MainActivity", "no settings screen accepted the unknown-sources intent")
        // Reached only when every candidate failed, or when the view model offered no intents at
        // all.
        vm.reportInstallPermissionUnavailable()
    }

    fun openVpnSettings() {
        // Try the VPN settings page first, then fall back to the Wireless & Networks
        // page and finally the main settings page, logging which intent Android accepted.
        for (intent in listOf(
            Intent(Settings.ACTION_VPN_SETTINGS),
            Intent(Settings.ACTION_WIRELESS_SETTINGS),
            Intent(Settings.ACTION_SETTINGS),
        )) {
            // startActivity throws when nothing resolves the intent, which some devices do for the
            // VPN page.
            if (runCatching { startActivity(intent) }.isSuccess) {
                DiagnosticsLog.i("MainActivity", "opened settings for ${intent.action}")
                return
            }
            DiagnosticsLog.d("MainActivity", "no activity for ${intent.action}")
        }
        DiagnosticsLog.w("MainActivity", "no settings screen accepted any VPN-settings intent")
    }

    override fun onResume() {
        super.onResume()
        // Check for an update whenever the app is brought to the foreground.
        viewModelRef?.checkForUpdate()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("pendingConnect", pendingConnect)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Kept across recreation, so consent granted meanwhile still connects.
        pendingConnect = savedInstanceState?.getBoolean("pendingConnect") ?: false
        setContent {
            AppTheme {
                MainActivityContent(this@MainActivity)()
            }
        }
    }
}

/**
 * Connects right away when VPN consent is already held, otherwise asks for it
 * first and lets the consent-result callback finish the connect.
 */
internal fun requestConnect(vm: AppViewModel, activity: MainActivity) {
    // prepare returns null when consent is already held; otherwise it returns the system consent
    // intent.
    val consent = VpnService.prepare(activity)
    if (consent == null) {
        vm.connect(activity)
    } else {
        // Set before launching, so the result callback sees it even if the result arrives quickly.
        activity.pendingConnect = true
        activity.vpnPermissionLauncher.launch(consent)
    }
}
