package net.telmevik.client

import android.content.ComponentName
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.VPNLaunchHelper
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI
import kotlinx.coroutines.runBlocking
import net.telmevik.client.brand.RuntimeBranding
import net.telmevik.client.diag.DiagnosticsLog
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService
import stubs.providerapi.ApiData
import stubs.providerapi.ProviderApiServer

/**
 * One provider API address for the whole run; the app reads it once per start. Each sandbox (graphics
 * mode) has a server object of its own on that port, listening only while one of its tests runs.
 */
object TestApi {
    val dataFile = File("stubs/provider-api/example/data.json")
    val server: ProviderApiServer by lazy {
        val port = System.getProperty("api.base.url")?.substringAfterLast(':')?.toInt() ?: 0
        ProviderApiServer(dataFile, port).start().also { System.setProperty("api.base.url", it.baseUrl) }
    }
}

/** Runs MainActivity as the manifest declares it, against the stand-in server and engine. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    @get:Rule val compose = createEmptyComposeRule()

    val app: VpnApp get() = ApplicationProvider.getApplicationContext()
    val server get() = TestApi.server
    var scenario: ActivityScenario<MainActivity>? = null

    @Before fun resetWorld() {
        server.stop()
        server.load(TestApi.dataFile)
        server.start()
        DiagnosticsLog.verbose = false
        ShadowVpnService.setPrepareResult(null) // VPN consent already held
        // One process runs many app starts here: forget what lifecycle and FileProvider cache per
        // process (the factory's application, the provider's folders).
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        RuntimeBranding.clear(app, app.tokenStore)
        // The host's part: Android would hand the bound service's binder to the engine.
        val binder = Robolectric.buildService(OpenVPNService::class.java).create().get().onBind(null)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, OpenVPNService::class.java), binder)
    }

    @After fun closeAll() {
        scenario?.close()
        VPNLaunchHelper.stopTunnel()
        server.stop()
    }

    fun data(change: (ApiData) -> ApiData) = server.load(TestApi.dataFile, change)

    /** Runs [block] while the API's port takes connections and never answers, then closes it. */
    fun whileApiHangs(block: () -> Unit) {
        server.stop()
        ServerSocket(URI(server.baseUrl).port, 50, InetAddress.getLoopbackAddress()).use { block() }
    }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

    fun activity(): MainActivity {
        lateinit var found: MainActivity
        scenario!!.onActivity { found = it }
        return found
    }

    fun has(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    /** Waits for a condition, letting the main thread run what the app posted to it meanwhile. */
    fun waitUntil(timeout: Long = 8_000, condition: () -> Boolean) =
        compose.waitUntil(timeout) { ShadowLooper.idleMainLooper(); condition() }

    fun waitFor(text: String, substring: Boolean = false, timeout: Long = 8_000) =
        compose.waitUntil(timeout) { has(text, substring) }

    fun click(text: String) {
        waitFor(text)
        val node = compose.onNodeWithText(text)
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    fun type(field: String, value: String) = compose.onNodeWithText(field).performTextReplacement(value)

    /** Signs in through the activation screen with a PIN; the caller waits for what follows. */
    fun signInWithPin(pin: String = "246810", remember: Boolean = true) {
        click("Sign in with a PIN")
        type("PIN", pin)
        if (!remember) click("Remember me")
        click("Sign in")
    }

    /** A stored session, as a previous run of the app would leave it. */
    fun storedSession(pin: String = "246810") = runBlocking { app.api.activate(pin, "test") }

    companion object {
        @BeforeClass @JvmStatic fun startApi() {
            TestApi.server
        }
    }
}
