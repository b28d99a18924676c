package net.telmevik.client

import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import kotlinx.coroutines.runBlocking
import net.telmevik.client.brand.RuntimeBranding
import net.telmevik.client.data.RefreshResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class StartAndSignInTest : AppTestBase() {

    @Test fun startWithoutSessionShowsTheSignInChoice() {
        launch()
        waitFor("How do you want to sign in?")
        assertTrue(has("Sign in with a PIN"))
    }

    @Test fun storedSessionOpensHomeWhenValidOrServerUnreachable() {
        storedSession()
        launch()
        waitFor("Selected server: Oslo")
        // Closing first makes the second launch start over with the same stored tokens but no
        // server to check them.
        scenario!!.close()

        server.stop()
        launch()
        waitFor("Status: Disconnected")
        assertFalse(has("How do you want to sign in?"))
    }

    @Test fun rejectedSessionSignsInSilentlyWithTheRememberedPin() {
        app.tokenStore.saveTokens("revoked", "revoked")
        app.tokenStore.rememberedPin = "246810"
        launch()
        waitFor("Selected server: Oslo")
        // VALID means the revoked pair was replaced by a working session without any screen input.
        assertEquals(RefreshResult.VALID, runBlocking { app.api.refresh() })
    }

    @Test fun rejectedSessionWithNoWorkingCredentialReturnsToActivationPrefilled() {
        // The remembered PIN can't be tried now (429), so it is kept and pre-filled.
        data { it.copy(maxFailedAttempts = 0) }
        // ProviderApiServer.signIn checks failures.size >= maxFailedAttempts before the PIN, so
        // with 0 even the first try gives 0 >= 0 and 429.
        app.tokenStore.saveTokens("revoked", "revoked")
        app.tokenStore.rememberedPin = "246810"
        app.tokenStore.autoConnect = true
        launch()
        waitFor("How do you want to sign in?")
        click("Sign in with a PIN")
        compose.onNodeWithText("PIN").assertTextContains("246810")
        assertNull(app.tokenStore.accessToken)
        assertTrue("settings go with the session, the remembered set stays", !app.tokenStore.autoConnect)
    }

    @Test fun pinSignInRemembersItAndAppliesTheBranding() {
        launch()
        signInWithPin("135790")
        waitFor("Fjord VPN")
        waitFor("Selected server: Oslo")
        assertEquals("135790", app.tokenStore.rememberedPin)
        assertEquals("aurora", RuntimeBranding.branding.value?.backgroundKey)
    }

    @Test fun pinSignInErrorsName401And403And429() {
        // The first wrong PIN adds one failure and gets 401; the next try meets 1 >= 1 and gets
        // 429, whatever its PIN.
        data { it.copy(maxFailedAttempts = 1) }
        launch()
        signInWithPin("000000", remember = false)
        waitFor("Invalid PIN")
        type("PIN", "999000")
        click("Sign in")
        waitFor("Too many attempts — wait a minute and try again")
        // Reloading clears the failures, so the same PIN reaches the account check, and its 403
        // shows it belongs to an inactive account.
        server.load(TestApi.dataFile)
        click("Sign in")
        waitFor("This account is inactive or expired — contact your provider")
        assertNull(app.tokenStore.rememberedPin)
    }

    @Test fun passwordSignInFetchesTheBrandingAndRemembersTheCredential() {
        launch()
        click("Sign in with username and password")
        type("Username", "branded")
        type("Password", "wrong")
        click("Sign in")
        waitFor("Incorrect username or password")
        type("Password", "branded-password")
        click("Sign in")
        waitFor("Fjord VPN")
        waitFor("Selected server: Oslo")
        assertEquals("branded", app.tokenStore.rememberedUsername)
        // The login reply holds only the two tokens, so the branding must come from this separate
        // request.
        assertTrue(server.requests.contains("GET /auth/branding"))
    }

    @Test fun signInMethodCanBeChosenAndCancelledBackToTheChoice() {
        launch()
        click("Sign in with username and password")
        waitFor("Username")
        click("Other ways to sign in")
        waitFor("How do you want to sign in?")
        click("Sign in with a PIN")
        waitFor("PIN")
        assertFalse(has("Username"))
        // A sign-in cancelled while the server hangs leaves no error once its request ends.
        whileApiHangs {
            type("PIN", "246810")
            click("Sign in")
            click("Cancel")
        }
        // This wait is meant to time out: its failure shows that no reachability error appeared
        // after the cancel.
        assertTrue(runCatching { waitUntil(3_000) { has("Could not reach the server", substring = true) } }.isFailure)
    }

    @Test fun brandingRecoloursLiveCachesTheLogoAndLogOutClearsBoth() {
        launch()
        signInWithPin("135790")
        waitFor("Fjord VPN")
        waitUntil { RuntimeBranding.logoFile(app).exists() }
        // A Compose sRGB Color keeps its ARGB int in the upper 32 bits of value, so shifting right
        // by 32 gives an int to compare with 0xFF1E88E5.
        assertEquals(0xFF1E88E5.toInt(), RuntimeBranding.parseColor(RuntimeBranding.branding.value?.primaryColor)!!.value.shr(32).toInt())
        // Relaunched while the server takes the connection and never answers, the splash shows the
        // cached background image.
        waitUntil { RuntimeBranding.backgroundFile(app).exists() }
        scenario!!.close()
        whileApiHangs {
            launch()
            waitUntil { compose.onAllNodesWithContentDescription("background").fetchSemanticsNodes().isNotEmpty() }
        }
        click("Log out")
        waitFor("How do you want to sign in?")
        assertFalse(RuntimeBranding.logoFile(app).exists())
        assertNull(RuntimeBranding.branding.value)
        assertFalse(has("Fjord VPN"))
    }

    @Test fun logOutRevokesTheRefreshTokenAndClearsTheSession() {
        launch()
        signInWithPin()
        waitFor("Selected server: Oslo")
        val refresh = app.tokenStore.refreshToken!!
        click("Log out")
        waitFor("How do you want to sign in?")
        assertNull(app.tokenStore.accessToken)
        // Putting the old refresh token back lets refresh() present it; REJECTED shows the server
        // stopped accepting it at log-out.
        app.tokenStore.saveTokens("gone", refresh)
        assertEquals(RefreshResult.REJECTED, runBlocking { app.api.refresh() })
    }
}
