/*
 * End-to-end tests of login through the sign-in page in the WebView, against the local server.
 * They check the resulting account, what is kept in preferences and in TapTapKit, and the openlog
 * actions reported. They also check the scope and info parameters of the page, auth that stores no
 * account, and the ways a login ends in cancel or failure. login runs one whole web login for a
 * link id and waits for its callback, and editPage lets a test tamper with the page URL before the
 * link is chosen. The last tests cover logout and the one-time migration of legacy token and
 * profile keys.
 */
package com.taptap.sdk.login

import android.net.Uri
import com.taptap.sdk.RecordingCallback
import com.taptap.sdk.SP_NAME
import com.taptap.sdk.SignInServerRule
import com.taptap.sdk.gameActivity
import com.taptap.sdk.idleUntil
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.openLoginActivity
import com.taptap.sdk.prefs
import com.taptap.sdk.restartSdk
import com.taptap.sdk.signInOnPage
import com.taptap.sdk.stub.SignInServer
import com.taptap.sdk.webViewOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class WebLoginTest {
    @get:Rule
    val server = SignInServerRule()

    private fun login(linkId: String, editPage: (String) -> String = { it }): RecordingCallback<TapTapAccount> {
        val game = gameActivity()
        val callback = RecordingCallback<TapTapAccount>()
        TapTapLogin.loginWithScope(game, arrayOf("public_profile"), callback)
        val loginActivity = openLoginActivity(game)
        signInOnPage(loginActivity, linkId, editPage)
        idleUntil { callback.done }
        assertTrue(loginActivity.isFinishing)
        return callback
    }

    private fun openlogActions() =
        ShadowLog.getLogsForTag("TapOpenlog").map { it.msg.substringBefore(' ') }

    @Test
    fun loginStoresTheAccountAndHandsItToTheCallback() {
        val account = login("alice").result!!
        assertEquals("open-alice-7f3a", account.openId)
        assertEquals("Alice", account.name)
        assertEquals(account, TapTapLogin.getCurrentTapAccount())
        assertTrue(prefs().getString("taptap_account", null)!!.contains("open-alice-7f3a"))
        assertEquals("open-alice-7f3a", TapTapKit.openId)
        // There is one report per step: init from the rule's restart, start from loginWithScope,
        // then the outcome.
        assertEquals(listOf("init", "start", "success"), openlogActions())
        // A second start of the app finds the account again, then refreshes its token.
        restartSdk()
        assertEquals(account, TapTapLogin.getCurrentTapAccount())
        // The refresh runs in the background after init, so the test waits until the token differs
        // from the one the login produced.
        idleUntil { TapTapLogin.getCurrentTapAccount()!!.accessToken != account.accessToken }
        val refreshed = TapTapLogin.getCurrentTapAccount()!!
        // Only the access token changes, and every other field of the account stays the same.
        assertEquals(account.copy(accessToken = refreshed.accessToken), refreshed)
        assertTrue(prefs().getString("taptap_account", null)!!.contains(refreshed.accessToken.accessToken))
    }

    @Test
    fun theSignInPageCarriesTheRequestAndTheAgeRangeScopeOnce() {
        val game = gameActivity()
        TapTapLogin.loginWithScope(game, arrayOf("public_profile"), RecordingCallback())
        val page = Uri.parse(shadowOf(webViewOf(openLoginActivity(game))).lastLoadedUrl)
        // compliance_age_range is appended after the requested scopes. The second case shows it is
        // not added twice when the caller already names it, and that the given order is kept.
        assertEquals("public_profile,compliance_age_range", page.getQueryParameter("scope"))
        assertEquals(CLIENT, page.getQueryParameter("client_id"))
        assertEquals("S256", page.getQueryParameter("code_challenge_method"))
        assertTrue(page.getQueryParameter("info")!!.contains("client_id=$CLIENT"))
        assertTrue(page.getQueryParameter("info")!!.contains("preapproved=0"))

        restartSdk()
        // The fourth argument, true, shows up as preapproved=1 in the info parameter.
        TapTapLogin.loginWithScope(game, arrayOf("compliance_age_range", "public_profile"), RecordingCallback(), true)
        val again = Uri.parse(shadowOf(webViewOf(openLoginActivity(game))).lastLoadedUrl)
        assertEquals("compliance_age_range,public_profile", again.getQueryParameter("scope"))
        assertTrue(again.getQueryParameter("info")!!.contains("preapproved=1"))
    }

    @Test
    fun authHandsBackOnlyTheToken() {
        val game = gameActivity()
        val callback = RecordingCallback<AccessToken>()
        TapTapLogin.authWithScope(game, arrayOf("public_profile"), callback)
        val loginActivity = openLoginActivity(game)
        // Auth sends only the requested scopes, without the age-range scope that login adds.
        assertEquals("public_profile", Uri.parse(shadowOf(webViewOf(loginActivity)).lastLoadedUrl).getQueryParameter("scope"))
        signInOnPage(loginActivity, "bob")
        idleUntil { callback.done }
        assertEquals("Bearer", callback.result!!.tokenType)
        // Auth returns a token but neither sets nor stores an account.
        assertNull(TapTapLogin.getCurrentTapAccount())
        assertNull(prefs().getString("taptap_account", null))
    }

    @Test
    fun aDeniedSignInIsACancel() {
        assertTrue(login("deny").cancelled)
        assertNull(TapTapLogin.getCurrentTapAccount())
        assertEquals(listOf("init", "start", "cancel"), openlogActions())
    }

    @Test
    fun leavingThePageWithBackIsACancel() {
        val game = gameActivity()
        val callback = RecordingCallback<TapTapAccount>()
        TapTapLogin.loginWithScope(game, arrayOf("public_profile"), callback)
        // The activity is built by hand from the game's queued intent, so the test keeps the
        // controller it needs to take the activity down.
        val controller = org.robolectric.Robolectric.buildActivity(
            com.taptap.sdk.login.ui.TapTapLoginActivity::class.java, shadowOf(game).nextStartedActivity
        ).setup()
        @Suppress("DEPRECATION")
        controller.get().onBackPressed()
        // The cancel is only checked after destroy, so the back press and the teardown together
        // must produce it.
        controller.pause().stop().destroy()
        assertTrue(callback.cancelled)
    }

    @Test
    fun aStateThatDoesNotMatchFails() {
        // Altering the state the page carries makes the redirect's state differ from the
        // request's. The login fails with the generic message and reports fail.
        val callback = login("alice") { it.replace("state=", "state=forged") }
        assertEquals("Fail to login", callback.failure!!.message)
        assertNull(TapTapLogin.getCurrentTapAccount())
        assertEquals(listOf("init", "start", "fail"), openlogActions())
    }

    @Test
    fun aWrongVerifierFailsTheExchange() {
        // The code is bound to another challenge than the one of the request's verifier.
        val forged = SignInServer.challengeOf("another-verifier")
        // The SDK still sends its own verifier, which no longer matches the challenge the code was
        // issued for, so the server refuses the exchange with invalid_grant.
        val callback = login("alice") { it.replace(Regex("code_challenge=[^&]+"), "code_challenge=$forged") }
        assertTrue(callback.failure!!.message!!.contains("invalid_grant"))
        assertNull(TapTapLogin.getCurrentTapAccount())
    }

    @Test
    fun logoutClearsTheAccount() {
        login("alice")
        // The legacy keys are written after the login so the test can see that logout removes them
        // too. If they stayed, the restart below could migrate them into an account again.
        prefs().edit().putString("token_data", "{}").putString("profile", "{}").commit()
        TapTapLogin.logout()
        assertNull(TapTapLogin.getCurrentTapAccount())
        assertNull(TapTapKit.openId)
        assertFalse(listOf("taptap_account", "token_data", "profile").any { prefs().contains(it) })
        restartSdk()
        assertNull(TapTapLogin.getCurrentTapAccount())
    }

    @Test
    fun legacyTokenAndProfileAreMigratedOnce() {
        prefs().edit()
            .putString("token_data", """{"access_token":"legacy-token","refresh_token":"legacy-refresh"}""")
            .putString("profile", """{"open_id":"open-legacy","name":"Old Timer"}""")
            .commit()
        restartSdk()
        val migrated = TapTapLogin.getCurrentTapAccount()!!
        assertEquals("open-legacy", migrated.openId)
        assertEquals("legacy-token", migrated.accessToken.accessToken)
        assertNotNull(prefs().getString("taptap_account", null))
        // Later starts read the stored account, not the legacy keys again.
        prefs().edit().putString("profile", """{"open_id":"open-changed"}""").commit()
        restartSdk()
        assertEquals("open-legacy", TapTapLogin.getCurrentTapAccount()!!.openId)
    }

    @Test
    fun legacyKeysThatDoNotDecodeLeaveNoAccount() {
        // An undecodable legacy token leaves no account, even though the profile decodes.
        prefs().edit().putString("token_data", "not json").putString("profile", """{"open_id":"x"}""").commit()
        restartSdk()
        assertNull(TapTapLogin.getCurrentTapAccount())
    }

    companion object {
        const val CLIENT = com.taptap.sdk.CLIENT_ID
    }
}
