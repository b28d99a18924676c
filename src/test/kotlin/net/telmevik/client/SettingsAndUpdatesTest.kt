package net.telmevik.client

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.Lifecycle
import de.blinkt.openvpn.core.Preferences
import java.io.File
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.runBlocking
import net.telmevik.client.diag.DiagnosticsLog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

class SettingsAndUpdatesTest : AppTestBase() {

    private fun home() {
        storedSession()
        launch()
        waitFor("Selected server: Oslo")
    }

    private fun manifestFetches() = server.requests.count { it == "GET /app/vpnio/manifest.json" }

    private fun installerIntent(): Intent {
        val shadow = shadowOf(activity())
        waitUntil { shadow.peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        return shadow.nextStartedActivity
    }

    @Test fun settingsShowUsageAndEachSwitchPersistsAcrossARestart() {
        storedSession()
        runBlocking { app.api.generateConfig("node-osl", "tv", "install-1") }
        launch()
        click("Settings")
        waitFor("Connections: 1 of 3")
        assertTrue(has("Package: Standard") && has("Subscription: active") && has("Expires: 2099-12-31"))
        listOf("Auto-connect on launch", "Verbose logging", "Reconnect on boot").forEach { click(it) }
        click("System VPN settings")
        assertEquals(Settings.ACTION_VPN_SETTINGS, shadowOf(app).nextStartedActivity.action)
        scenario!!.close()
        launch()
        click("Settings")
        listOf("Auto-connect on launch", "Verbose logging", "Reconnect on boot").forEach { compose.onNodeWithText(it).assertIsOn() }
        assertTrue(Preferences.getDefaultSharedPreferences(app).getBoolean("restartvpnonboot", false))
    }

    @Test fun aDebugLineReachesDiagnosticsOnlyWithVerboseOn() {
        val id = UUID.randomUUID().toString()
        home()
        DiagnosticsLog.d("Probe", "quiet-$id")
        click("Settings")
        click("Verbose logging")
        DiagnosticsLog.d("Probe", "verbose-$id")
        click("Diagnostics")
        waitFor("verbose-$id", substring = true)
        assertFalse(DiagnosticsLog.lines.value.any { "quiet-$id" in it })
    }

    @Test fun licencesOpenAndGoBack() {
        home()
        click("Settings")
        click("Licenses")
        waitFor("OkHttp and Okio")
        click("Back")
        waitFor("Check for updates")
    }

    @Test fun manualCheckWithNothingNewerSaysSo() {
        data { it.copy(release = it.release!!.copy(versionCode = BuildConfig.VERSION_CODE)) }
        home()
        click("Settings")
        click("Check for updates")
        waitFor("You're on the latest version")
        click("OK")
        waitUntil(3_000) { !has("You're on the latest version") }
    }

    @Test fun newerReleaseIsVerifiedAndHandedToTheInstaller() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        home()
        waitFor("Update available")
        click("Download")
        val intent = installerIntent()
        assertEquals("net.telmevik.client.fileprovider", intent.data!!.authority)
        assertEquals("application/vnd.android.package-archive", intent.type)
        val file = File(app.cacheDir, "updates/update-10900.apk")
        assertTrue(file.readBytes().contentEquals(File(TestApi.dataFile.parentFile, "release.apk").readBytes()))
    }

    @Test fun aReleaseWhoseHashDoesNotMatchIsNotInstalled() {
        val folder = createTempDir()
        TestApi.dataFile.parentFile.copyRecursively(folder)
        server.load(File(folder, "data.json"))
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        home()
        waitFor("Update available")
        File(folder, "release.apk").apply { writeBytes(readBytes().reversedArray()) }
        click("Download")
        click("Later")
        click("Settings")
        waitFor("The update could not be verified and was not installed")
        assertEquals(null, shadowOf(activity()).peekNextStartedActivity())
        assertFalse(File(app.cacheDir, "updates/update-10900.apk").exists())
    }

    @Test fun withoutInstallPermissionAllowOpensSettingsAndReturningResumes() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        home()
        waitFor("Update available")
        click("Download")
        click("Allow")
        val shadow = shadowOf(activity())
        val settings = shadow.nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:net.telmevik.client", settings.dataString)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        shadow.receiveResult(settings, Activity.RESULT_OK, null)
        assertEquals(Intent.ACTION_VIEW, installerIntent().action)
    }

    @Test fun automaticChecksAskAtMostOnceInSixHours() {
        home()
        waitFor("Update available")
        val resume = { scenario!!.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED); compose.waitForIdle() }
        resume()
        assertEquals(1, manifestFetches())
        ShadowSystemClock.advanceBy(Duration.ofHours(7))
        resume()
        waitUntil(5_000) { manifestFetches() == 2 }
    }
}
