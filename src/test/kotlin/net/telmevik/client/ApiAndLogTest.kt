package net.telmevik.client

import android.content.Context
import android.net.ConnectivityManager
import kotlinx.coroutines.runBlocking
import net.telmevik.client.data.ApiException
import net.telmevik.client.data.RefreshResult
import net.telmevik.client.diag.DiagnosticsLog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

class ApiAndLogTest : AppTestBase() {

    @Test fun expiredAccessTokenIsRefreshedAndTheRequestRetried() {
        data { it.copy(accessTokenTtlSeconds = 0.3) }
        storedSession()
        val first = app.tokenStore.accessToken
        Thread.sleep(400)
        assertEquals(3, runBlocking { app.api.listNodes() }.size)
        assertTrue(server.requests.contains("POST /auth/refresh"))
        assertNotEquals(first, app.tokenStore.accessToken)
    }

    @Test fun refreshMapsRefusalToRejectedAndNoAnswerToUnreachableKeepingTheTokens() {
        app.tokenStore.saveTokens("a", "unknown")
        assertEquals(RefreshResult.REJECTED, runBlocking { app.api.refresh() })
        storedSession()
        val tokens = app.tokenStore.accessToken to app.tokenStore.refreshToken
        server.stop()
        assertEquals(RefreshResult.UNREACHABLE, runBlocking { app.api.refresh() })
        assertEquals(tokens, app.tokenStore.accessToken to app.tokenStore.refreshToken)
    }

    @Test fun anErrorBodysMessageBecomesTheExceptionMessage() {
        storedSession()
        val error = runCatching { runBlocking { app.api.generateConfig("node-old", "tv", null) } }.exceptionOrNull()
        assertEquals(409, (error as ApiException).status)
        assertEquals("Retired is offline", error.message)
    }

    @Test fun aNetworkChangeEmptiesTheConnectionPool() {
        storedSession()
        runBlocking { app.api.listNodes() }
        val pool = app.api.httpClientBuilder().build().connectionPool
        assertEquals(1, pool.connectionCount())
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(7)) }
        assertEquals(0, pool.connectionCount())
    }

    @Test fun debugLinesAreKeptOnlyWhileVerbose() {
        DiagnosticsLog.d("Gate", "hidden line")
        DiagnosticsLog.verbose = true
        DiagnosticsLog.d("Gate", "shown line")
        val lines = DiagnosticsLog.lines.value
        assertFalse(lines.any { "hidden line" in it })
        assertTrue(lines.last().endsWith("D/Gate: shown line"))
    }
}
