/*
 * Tests how a login request is routed to a handler. The cloud, client-app and phone handlers each
 * decide through canHandle. The inputs are an installed activity answering
 * ClientLoginHandler.ACTION_LOGIN, a cloud config in Settings.Global, and a phone verify token on
 * the request. installClient and enterCloud shape the package manager and the settings.
 * answerWithCode plays the other app: it runs the real authorize page on the sign-in server and
 * returns the state and code in the form the SDK reads from the activity result.
 * loginThroughOtherApp ties these together and returns the callback and the intent the login
 * activity launched.
 */
package com.taptap.sdk.login

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.provider.Settings
import com.taptap.sdk.CLIENT_ID
import com.taptap.sdk.RecordingCallback
import com.taptap.sdk.SignInServerRule
import com.taptap.sdk.gameActivity
import com.taptap.sdk.idleUntil
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.login.internal.LoginActivityImpl
import com.taptap.sdk.login.internal.LoginManager
import com.taptap.sdk.login.internal.bean.LoginRequest
import com.taptap.sdk.login.internal.handlers.client.ClientLoginFragment
import com.taptap.sdk.login.internal.handlers.client.ClientLoginHandler
import com.taptap.sdk.login.internal.handlers.cloud.CloudLoginHandler
import com.taptap.sdk.login.internal.handlers.phone.PhoneLoginHandler
import com.taptap.sdk.login.internal.net.NetworkClient
import com.taptap.sdk.login.ui.TapTapLoginActivity
import com.taptap.sdk.openLoginActivity
import com.taptap.sdk.signInOnPage
import com.taptap.sdk.stub.SignInBrowser
import com.taptap.sdk.stub.SignInServer
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HandlersTest {
    @get:Rule
    val server = SignInServerRule()
    private val app = RuntimeEnvironment.getApplication()

    private fun installClient(startable: Boolean = true) {
        val component = ComponentName("com.example.client", "com.example.client.LoginActivity")
        // Robolectric's package manager only records this component. Whatever is sent to it is
        // answered by the test itself.
        shadowOf(app.packageManager).addActivityIfNotPresent(component)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            component,
            IntentFilter(ClientLoginHandler.ACTION_LOGIN).apply {
                // Without the default category an implicit intent cannot start it.
                if (startable) addCategory(Intent.CATEGORY_DEFAULT)
            },
        )
    }

    /**
     * The login key holds a JSON array of versions. The test below shows the cloud handler takes a
     * request only when the array contains "1", and never when the CGPN block is missing.
     */
    private fun enterCloud(versions: String) = Settings.Global.putString(
        app.contentResolver,
        CloudLoginHandler.CLOUD_CONFIG_KEY,
        """{"package_name":"com.example.cloud","sdk_info":"cloud-1","CGPN":{"login":$versions}}""",
    )

    private fun request(phoneVerifyToken: String? = null) =
        LoginRequest("state-1", CLIENT_ID, arrayOf("public_profile"), "4.3.10", "info", 0, phoneVerifyToken = phoneVerifyToken)

    /** The other app's part: signs the player in with the request's extras and answers a code. */
    private fun answerWithCode(extras: android.os.Bundle, user: String): Intent {
        // The authorize page is rebuilt from the extras the SDK put on the intent. This binds the
        // code to the request's own code challenge, so the SDK's later exchange with its verifier
        // succeeds.
        val page = NetworkClient.baseUrl + "/oauth/authorize?" + NetworkClient.encodeForm(
            mapOf(
                "client_id" to extras.getString(LoginRequest.REQ_KEY_CLIENT_ID),
                "response_type" to extras.getString(LoginRequest.REQ_KEY_RESPONSE_TYPE),
                "redirect_uri" to extras.getString(LoginRequest.REQ_KEY_REDIRECT_URI),
                "state" to extras.getString(LoginRequest.REQ_KEY_STATE),
                "scope" to extras.getStringArray(LoginRequest.REQ_KEY_PERMISSIONS)!!.joinToString(","),
                "code_challenge" to extras.getString(LoginRequest.REQ_KEY_CODE_CHALLENGE),
                "code_challenge_method" to extras.getString(LoginRequest.REQ_KEY_CODE_CHALLENGE_METHOD),
            )
        )
        // The redirect carries state and code as query parameters. They are copied into the result
        // under the keys ClientLoginFragment reads.
        val redirect = Uri.parse(SignInBrowser.choose(page, user))
        return Intent()
            .putExtra(ClientLoginFragment.RES_KEY_STATE, redirect.getQueryParameter("state"))
            .putExtra(ClientLoginFragment.RES_KEY_CODE, redirect.getQueryParameter("code"))
    }

    private fun loginThroughOtherApp(user: String): Pair<RecordingCallback<TapTapAccount>, Intent> {
        val game = gameActivity()
        val callback = RecordingCallback<TapTapAccount>()
        TapTapLogin.loginWithScope(game, arrayOf("public_profile"), callback)
        val loginActivity = openLoginActivity(game)
        // The other app is started from the login activity, not the game, so the started intent is
        // read from its shadow.
        val started = shadowOf(loginActivity).nextStartedActivityForResult
        shadowOf(loginActivity).receiveResult(started.intent, Activity.RESULT_OK, answerWithCode(started.intent.extras!!, user))
        // The code exchange runs over HTTP off the main thread, hence the wait. Once the callback
        // has its outcome, the login activity must be finishing.
        idleUntil { callback.done }
        assertTrue(loginActivity.isFinishing)
        return callback to started.intent
    }

    @Test
    fun eachHandlerTakesTheRequestItShouldAndNoOther() {
        val activity = gameActivity()
        val plain = request()
        val phone = request(phoneVerifyToken = "phone-token")
        val handlers = listOf(CloudLoginHandler(), ClientLoginHandler(), PhoneLoginHandler)
        // This lists the class of each handler that accepts the request, in list order, so an
        // expected list also checks which handler comes first.
        fun takers(request: LoginRequest) = handlers.filter { it.canHandle(activity, request) }.map { it::class }

        // With nothing installed and no cloud config, no handler takes either request, the phone
        // request included.
        assertEquals(emptyList<Any>(), takers(plain) + takers(phone))
        installClient()
        assertEquals(listOf(ClientLoginHandler::class), takers(plain))
        assertEquals(listOf(PhoneLoginHandler::class), takers(phone))
        // A version list without "1" leaves the cloud handler out. With "1" it takes the request
        // ahead of the client handler.
        enterCloud("""["2"]""")
        assertEquals(listOf(ClientLoginHandler::class), takers(plain))
        enterCloud("""["1","2"]""")
        assertEquals(listOf(CloudLoginHandler::class, ClientLoginHandler::class), takers(plain))
        // A config without the CGPN block is refused.
        Settings.Global.putString(app.contentResolver, CloudLoginHandler.CLOUD_CONFIG_KEY, """{"package_name":"x"}""")
        assertFalse(CloudLoginHandler().canHandle(activity, plain))
    }

    @Test
    fun loginThroughTheClientApp() {
        installClient()
        val (callback, intent) = loginThroughOtherApp("alice")
        assertEquals(ClientLoginHandler.ACTION_LOGIN, intent.action)
        assertEquals("open-alice-7f3a", callback.result!!.openId)
        assertEquals(callback.result, TapTapLogin.getCurrentTapAccount())
    }

    @Test
    fun loginThroughTheCloudEnvironment() {
        installClient()
        enterCloud("""["1"]""")
        val (callback, intent) = loginThroughOtherApp("bob")
        // In the cloud case, the launched intent is bound to the package_name from the config.
        assertEquals("com.example.cloud", intent.`package`)
        assertEquals("open-bob-52d1", callback.result!!.openId)
    }

    @Test
    fun aCancelledClientResultIsACancel() {
        installClient()
        val game = gameActivity()
        val callback = RecordingCallback<TapTapAccount>()
        TapTapLogin.loginWithScope(game, arrayOf("public_profile"), callback)
        val loginActivity = openLoginActivity(game)
        val started = shadowOf(loginActivity).nextStartedActivityForResult
        // A canceled result with no data becomes onCancel. It is delivered within receiveResult,
        // so no idling is needed.
        shadowOf(loginActivity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        assertTrue(callback.cancelled)
    }

    @Test
    fun aClientThatCannotStartFallsBackToTheWebPage() {
        installClient(startable = false)
        // checkActivities makes a start with no matching activity throw, so a filter without the
        // default category really fails to start.
        shadowOf(app).checkActivities(true)
        val game = gameActivity()
        // The client still counts as installed because the component is present. The failure only
        // shows when the client is started, and the login then goes through the sign-in page in
        // the WebView.
        assertTrue(ClientLoginHandler.isClientInstalled(game))
        val callback = RecordingCallback<TapTapAccount>()
        TapTapLogin.loginWithScope(game, arrayOf("public_profile"), callback)
        val loginActivity = openLoginActivity(game)
        signInOnPage(loginActivity, "carol")
        idleUntil { callback.done }
        assertEquals("open-carol-e640", callback.result!!.openId)
    }

    @Test
    fun aPhoneRequestGoesToTheClientWithItsTokenAndMayBeAnsweredWithAToken() {
        installClient()
        val callback = RecordingCallback<TapTapAccount>()
        // Setting loginCallback and building the login activity with a request extra by hand
        // bypasses loginWithScope. This makes it possible to pass a request that carries a phone
        // verify token.
        LoginManager.loginCallback = callback
        val loginActivity = Robolectric.buildActivity(
            TapTapLoginActivity::class.java,
            Intent(app, TapTapLoginActivity::class.java).putExtra(LoginActivityImpl.PARAM_REQUEST, request("phone-token")),
        ).setup().get()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val started = shadowOf(loginActivity).nextStartedActivityForResult
        assertEquals("phone-token", started.intent.getStringExtra(ClientLoginFragment.REQ_KEY_PHONE_VERIFY_TOKEN))

        // The client app signs the player in for itself and hands back the token.
        val verifier = "client-own-verifier-0123456789-0123456789-0123456789"
        // This copy of the extras has the challenge replaced. The code is then bound to a verifier
        // the test holds, not the SDK's.
        val extras = android.os.Bundle(started.intent.extras)
        extras.putString(LoginRequest.REQ_KEY_CODE_CHALLENGE, SignInServer.challengeOf(verifier))
        val code = answerWithCode(extras, "alice").getStringExtra(ClientLoginFragment.RES_KEY_CODE)
        // The test redeems the code itself, as the client app would, and later hands the SDK a
        // finished token instead of a code.
        val connection = URL(NetworkClient.baseUrl + "/oauth/token").openConnection() as HttpURLConnection
        connection.doOutput = true
        connection.outputStream.use {
            it.write(NetworkClient.encodeForm(mapOf("grant_type" to "authorization_code", "client_id" to CLIENT_ID,
                "code" to code, "code_verifier" to verifier)).toByteArray())
        }
        val tokenJson = connection.inputStream.bufferedReader().readText()
        assertEquals("Bearer", TapJson.json.decodeFromString(AccessToken.serializer(), tokenJson).tokenType)

        // The state must still equal the request's "state-1". The token JSON goes under
        // RES_KEY_TOKEN, and the SDK completes the login from it.
        shadowOf(loginActivity).receiveResult(started.intent, Activity.RESULT_OK,
            Intent().putExtra(ClientLoginFragment.RES_KEY_STATE, "state-1").putExtra(ClientLoginFragment.RES_KEY_TOKEN, tokenJson))
        idleUntil { callback.done }
        assertEquals("open-alice-7f3a", callback.result!!.openId)
    }
}
