package net.telmevik.client

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.KeyEvent
import android.view.View
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.platform.app.InstrumentationRegistry
import de.blinkt.openvpn.core.Preferences
import de.blinkt.openvpn.core.ProfileManager
import de.blinkt.openvpn.core.VpnStatus
import kotlinx.coroutines.runBlocking
import net.telmevik.client.diag.DiagnosticsLog
import net.telmevik.client.vpn.VpnConnectOptions
import net.telmevik.client.vpn.VpnState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

class ServersAndConnectTest : AppTestBase() {

    private fun generated() = server.requests.count { it == "POST /configs/generate" }

    private fun home(lastNode: String? = null) {
        storedSession()
        app.tokenStore.lastNodeId = lastNode
        launch()
        waitFor("Selected server: " + if (lastNode == "node-ams") "Amsterdam" else "Oslo")
    }

    @Test fun serverListShowsActiveNodesMarksTheLastUsedAndPickingReturnsHome() {
        home("node-ams")
        click("Choose server")
        waitFor("Amsterdam")
        assertFalse(has("Retired"))
        compose.onNode(hasText("Amsterdam").and(hasText("✓ Selected"))).assertExists()
        click("Refresh")
        waitUntil(5_000) { server.requests.count { it == "GET /configs/nodes" } == 2 }
        click("Oslo")
        waitFor("Selected server: Oslo")
    }

    @Test fun connectBringsTheTunnelUpThroughTheGeneratedProfile() {
        home()
        click("Connect")
        waitFor("Status: Connected")
        assertTrue(has("Server: Oslo"))
        assertEquals(1, generated())
        assertTrue(DiagnosticsLog.lines.value.any { "Engine: CONNECTED" in it })
    }

    @Test fun refusedConsentIsReportedAndConnectsNothingGrantedConsentConnects() {
        home()
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        click("Connect")
        val shadow = shadowOf(activity())
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        waitFor("VPN permission was not granted, so the tunnel was not started")
        assertEquals(0, generated())
        click("Dismiss")
        waitUntil(3_000) { !has("Retry") }
        click("Connect")
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        waitFor("Status: Connected")
    }

    @Test fun connectWithNoServersSaysSo() {
        data { it.copy(nodes = emptyList()) }
        storedSession()
        launch()
        waitFor("Selected server: none")
        click("Connect")
        waitFor("No servers are available on your account yet")
    }

    @Test fun apiDownConnectsWithTheCachedProfileOfTheSameServer() {
        home()
        click("Connect")
        waitFor("Status: Connected")
        click("Disconnect")
        waitFor("Status: Disconnected")
        // Tapped twice while the API hangs: the first request gives way to the second, with no error.
        whileApiHangs {
            click("Connect")
            click("Connect")
        }
        waitFor("Status: Connected")
        assertEquals(1, generated())
        assertTrue(runCatching { waitUntil(3_000) { has("Retry") } }.isFailure)
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun dpadMovesTheFocusRingBetweenHomeButtonsAndTheCentreKeyActivates() {
        data { it.copy(release = it.release!!.copy(versionCode = BuildConfig.VERSION_CODE)) }
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false) // a TV remote, no touch screen
        home()
        fun press(key: Int) {
            listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { activity().dispatchKeyEvent(KeyEvent(it, key)) }
            compose.waitForIdle()
        }
        // The host's part: out of touch mode a TV's window hands focus to its content.
        activity().findViewById<View>(android.R.id.content)!!.requestFocus()
        listOf(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_UP).forEach(::press)
        val view = activity().window.decorView
        val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        // The ring is drawn in the primary colour (#E5E7EB) around a button, just outside its visible edge.
        val ringed = listOf("Connect", "Choose server", "Settings", "Log out").filter { label ->
            val bounds = compose.onNodeWithText(label).fetchSemanticsNode().boundsInWindow
            (1..6).any { picture.getPixel(bounds.center.x.toInt(), bounds.top.toInt() - it) == 0xFFE5E7EB.toInt() }
        }
        assertEquals(listOf("Choose server"), ringed)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        waitFor("Refresh")
    }

    @Test fun disconnectAndCancellingAConnectBothStopTheTunnel() {
        home()
        click("Connect")
        waitFor("Status: Connected")
        click("Disconnect")
        waitFor("Status: Disconnected")
        click("Connect")
        waitFor("RESOLVE", substring = true)
        click("Cancel")
        waitFor("Status: Disconnected")
        Thread.sleep(1_000)
        assertEquals("NOPROCESS", VpnStatus.lastState)
        assertTrue(has("Status: Disconnected"))
    }

    @Test fun autoConnectConnectsOnceToTheLastUsedServer() {
        app.tokenStore.autoConnect = true
        home("node-ams")
        waitFor("Status: Connected")
        assertTrue(has("Server: Amsterdam"))
        compose.waitForIdle()
        assertEquals(1, generated())
    }

    @Test fun failedServerLoadShowsTheErrorAndRetryLoadsAgain() {
        storedSession()
        server.stop()
        launch()
        waitFor("Retry")
        assertTrue(has("Selected server: none"))
        server.start()
        click("Retry")
        waitFor("Selected server: Oslo")
        assertFalse(has("Retry"))
    }

    @Test fun excludedAppPersistsAndTheNextConnectKeepsItOutOfTheTunnel() {
        for ((pkg, label) in listOf("com.example.mail" to "Mail", "com.example.video" to "Video")) {
            val info = ResolveInfo().apply {
                activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main"; applicationInfo = android.content.pm.ApplicationInfo().apply { packageName = pkg } }
                nonLocalizedLabel = label
            }
            shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info)
        }
        app.tokenStore.reconnectOnBoot = true
        home()
        click("Settings")
        click("Split tunnelling")
        click("Video")
        assertEquals(setOf("com.example.video"), app.tokenStore.splitTunnelExcludedApps)
        scenario!!.close()
        launch()
        waitFor("Selected server: Oslo")
        click("Settings")
        click("Split tunnelling")
        compose.onNode(hasText("Video")).assertIsOn()
        click("Back")
        click("Back")
        click("Connect")
        waitFor("Status: Connected")
        val uuid = Preferences.getDefaultSharedPreferences(app).getString("alwaysOnVpn", null)
        val profile = ProfileManager.get(app, uuid)!!
        assertEquals(setOf("com.example.mail"), profile.mAllowedAppsVpn)
        assertFalse(profile.mAllowedAppsVpnAreDisallowed)
    }

    @Test fun engineRefusesAProfileLackingItsCredentialsOrItsRemote() {
        val engine = app.vpnEngine
        runBlocking { engine.connect(app, "client\nremote osl.vpn.example 1194\nauth-user-pass\n", "Oslo") }
        waitUntil(5_000) { engine.status.value.state == VpnState.ERROR }
        assertEquals("The server needs a username and password", engine.status.value.message)
        runBlocking { engine.connect(app, "client\n<ca>\nremote inside.block 1\n</ca>\n", "Nowhere") }
        assertEquals(VpnState.ERROR, engine.status.value.state)
        assertEquals("The profile names no remote server", engine.status.value.message)
    }

    @Test fun engineIgnoresStrayStatesAndBootRestoreFollowsTheOption() {
        val engine = app.vpnEngine
        val prefs = Preferences.getDefaultSharedPreferences(app)
        engine.prepareIntent(app)
        VpnStatus.updateStateString("CONNECTED", "stray")
        assertEquals(VpnState.DISCONNECTED, engine.status.value.state)

        engine.setBootRestore(app, true)
        assertTrue(prefs.getBoolean("restartvpnonboot", false))
        assertNull(prefs.getString("alwaysOnVpn", null))
        runBlocking { engine.connect(app, "remote osl.vpn.example 1194\n", "Oslo", options = VpnConnectOptions(reconnectOnBoot = true)) }
        val uuid = prefs.getString("alwaysOnVpn", null)
        assertEquals("Oslo", ProfileManager.get(app, uuid)!!.mName)
        engine.setBootRestore(app, false)
        assertFalse(prefs.getBoolean("restartvpnonboot", true))
        assertNull(prefs.getString("alwaysOnVpn", null))
    }
}
