/*
 * Checks LoginRequest and LoginManager's rules without a sign-in server. It covers the code
 * verifier and S256 challenge a request carries, the request's Parcelable round trip, and what
 * loginWithScope and authWithScope refuse. It also covers how handleLoginResponse turns a response
 * into a failure or a cancel on the pending callback. restartSdk runs before each test and clears
 * any callback a previous test left pending.
 */
package com.taptap.sdk.login

import android.os.Parcel
import com.taptap.sdk.CLIENT_ID
import com.taptap.sdk.RecordingCallback
import com.taptap.sdk.gameActivity
import com.taptap.sdk.login.internal.LoginManager
import com.taptap.sdk.login.internal.bean.LoginRequest
import com.taptap.sdk.login.internal.bean.LoginResponse
import com.taptap.sdk.login.internal.util.CodeUtil
import com.taptap.sdk.restartSdk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LoginRulesTest {
    @Before
    fun setUp() = restartSdk()

    private fun request(isAuth: Boolean = false) =
        LoginRequest("state-1", CLIENT_ID, arrayOf("public_profile"), "4.3.10", "info", 0, isAuth = isAuth)

    @Test
    fun theCodeChallengeIsS256OfTheVerifier() {
        // RFC 7636, appendix B.
        assertEquals(
            "E9Melhoa2OwvFrEMTJguCHaoeK1t8URWbuGJSstw-cM",
            CodeUtil.getCodeChallenge("dBjftJeZ4CVP-mB92K27uhbUJU1p1r_wW1gFWFOEjXk"),
        )
        val request = request()
        // The verifier is 128 characters long and uses only letters, digits and - . _ ~.
        assertEquals(128, request.codeVerifier.length)
        assertTrue(request.codeVerifier.all { it.isLetterOrDigit() || it in "-._~" })
        val bundle = request.toBundle()
        // The challenge in the bundle is recomputed here from the request's verifier, so both come
        // from one value.
        assertEquals(CodeUtil.getCodeChallenge(request.codeVerifier), bundle.getString(LoginRequest.REQ_KEY_CODE_CHALLENGE))
        assertEquals("{\"preapproved\":0}", bundle.getString(LoginRequest.REQ_KEY_EXTRA))
        // Every new request draws a new verifier.
        assertNotEquals(request.codeVerifier, request().codeVerifier)
    }

    @Test
    fun aRequestParcelsWholeVerifierIncluded() {
        val request = request(isAuth = true)
        val parcel = Parcel.obtain()
        // The request travels to the login activity as an intent extra. The verifier and isAuth
        // must survive this Parcel round trip, or the later exchange and routing would not match.
        parcel.writeParcelable(request, 0)
        parcel.setDataPosition(0)
        @Suppress("DEPRECATION")
        val copy = parcel.readParcelable<LoginRequest>(LoginRequest::class.java.classLoader)!!
        parcel.recycle()
        assertEquals(request, copy)
        assertEquals(request.codeVerifier, copy.codeVerifier)
        assertTrue(copy.isAuth)
    }

    @Test
    fun loginIsRefusedWhileAnotherRunsOrWithoutScopes() {
        val game = gameActivity()
        val empty = RecordingCallback<TapTapAccount>()
        TapTapLogin.loginWithScope(game, emptyArray(), empty)
        // An empty scope array fails at once, before any activity is started.
        assertEquals("Scope cannot be empty", empty.failure!!.message)

        val first = RecordingCallback<TapTapAccount>()
        TapTapLogin.loginWithScope(game, arrayOf("public_profile"), first)
        val second = RecordingCallback<TapTapAccount>()
        TapTapLogin.loginWithScope(game, arrayOf("public_profile"), second)
        // The first login is still pending, so a second one is refused. Login and auth are tracked
        // apart, so an auth may start during a login, but a second auth may not.
        assertEquals("Another login request is in progress", second.failure!!.message)

        val auth = RecordingCallback<AccessToken>()
        TapTapLogin.authWithScope(game, arrayOf("public_profile"), auth)
        val secondAuth = RecordingCallback<AccessToken>()
        TapTapLogin.authWithScope(game, arrayOf("public_profile"), secondAuth)
        assertEquals("Another auth request is in progress", secondAuth.failure!!.message)
        // The refusals reach only the new callbacks, and the pending ones stay unanswered.
        assertTrue(!first.done && !auth.done)
    }

    @Test
    fun responsesEndTheRightRequestAsTheyShould() {
        val context = RuntimeEnvironment.getApplication()
        val login = RecordingCallback<TapTapAccount>()
        LoginManager.loginCallback = login
        // An error other than a denial becomes onFail carrying that message.
        LoginManager.handleLoginResponse(context, request(), LoginResponse("state-1", errorMessage = "server_down"))
        assertEquals("server_down", login.failure!!.message)

        val auth = RecordingCallback<AccessToken>()
        TapTapLogin.authWithScope(gameActivity(), arrayOf("public_profile"), auth)
        val authRequest = request(isAuth = true)
        // access_denied on a request with isAuth set is a cancel, and it goes to the auth
        // callback.
        LoginManager.handleLoginResponse(context, authRequest, LoginResponse("state-1", errorMessage = "access_denied"))
        assertTrue(auth.cancelled)

        val noAnswer = RecordingCallback<TapTapAccount>()
        LoginManager.loginCallback = noAnswer
        // A response with only a state still ends the request, with the generic "Fail to login".
        LoginManager.handleLoginResponse(context, request(), LoginResponse("state-1"))
        assertEquals("Fail to login", noAnswer.failure!!.message)
    }
}
