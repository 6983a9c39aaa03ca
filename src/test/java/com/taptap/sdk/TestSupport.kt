/*
 * Shared helpers that drive the login flow end to end under Robolectric. SignInServerRule starts a
 * local sign-in server for each test, passes its URL to NetworkClient through a system property,
 * and calls restartSdk. restartSdk clears the SDK's singleton state by reflection and then runs
 * init again. A test opens a game activity and starts a login. openLoginActivity then launches the
 * intent the game queued, and signInOnPage hands a redirect to the page's WebViewClient. Finally
 * idleUntil pumps the main looper until a RecordingCallback holds an outcome.
 */
package com.taptap.sdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.login.internal.AccountManager
import com.taptap.sdk.login.internal.LoginActivityImpl
import com.taptap.sdk.login.internal.LoginManager
import com.taptap.sdk.login.internal.net.NetworkClient
import com.taptap.sdk.login.ui.TapTapLoginActivity
import com.taptap.sdk.stub.SignInBrowser
import com.taptap.sdk.stub.SignInServer
import org.junit.Assert.assertTrue
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

const val CLIENT_ID = "game-client-id"
/**
 * This is the preferences file the SDK keeps its account in, so tests can seed and inspect its
 * keys through prefs().
 */
const val SP_NAME = "taptap_sharepreference"

/** For each test: starts the stand-in server, points the SDK at it and starts the SDK afresh. */
class SignInServerRule : ExternalResource() {
    private lateinit var server: SignInServer

    override fun before() {
        server = SignInServer()
        // This is set after the server exists, because its base URL is only known then. It is set
        // before restartSdk so that the init that follows already uses it.
        System.setProperty(NetworkClient.SERVER_PROPERTY, server.baseUrl)
        restartSdk()
    }

    override fun after() = server.close()
}

fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)

/** A fresh process: the SDK forgets its init, account and requests in flight, then inits again. */
fun restartSdk() {
    // isInitialized must go back to false first, or init ignores the call as a second one. The
    // callbacks are nulled so that a login or auth left pending by an earlier test does not make
    // the next one be refused as already in progress.
    listOf(LoginManager to "isInitialized", LoginManager to "loginCallback", LoginManager to "authCallback",
        AccountManager to "account").forEach { (owner, name) ->
        owner::class.java.getDeclaredField(name).apply { isAccessible = true }
            .set(owner, if (name == "isInitialized") false else null)
    }
    TapTapSdk.init(RuntimeEnvironment.getApplication(), TapTapSdkOptions(CLIENT_ID, "client-token", 0))
}

fun idleUntil(condition: () -> Boolean) {
    // The wait is bounded at 10,000 ms. Each pass idles the looper and checks the condition before
    // the deadline, so a condition that is already true passes even when the time is up.
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        assertTrue("timed out", System.currentTimeMillis() < end)
        // The sleep lets work on other threads, such as HTTP calls to the server, move on between
        // idles.
        Thread.sleep(10)
    }
}

class RecordingCallback<T> : TapTapCallback<T> {
    var result: T? = null
    var failure: TapTapException? = null
    var cancelled = false
    /**
     * Tests wait on done, and any one of the three outcomes ends the wait.
     */
    val done get() = result != null || failure != null || cancelled

    override fun onSuccess(result: T) {
        this.result = result
    }

    override fun onFail(exception: TapTapException) {
        failure = exception
    }

    override fun onCancel() {
        cancelled = true
    }
}

fun gameActivity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

/** Android's part: starts the login activity that the game activity asked for. */
fun openLoginActivity(game: Activity): Activity {
    // nextStartedActivity removes the intent from the shadow's queue, so each call takes the next
    // activity the game started.
    val intent: Intent = shadowOf(game).nextStartedActivity
    val activity = Robolectric.buildActivity(TapTapLoginActivity::class.java, intent).setup().get()
    // Idling runs the work the activity posted during setup, so the page fragment and its WebView
    // exist before a test looks for them.
    shadowOf(Looper.getMainLooper()).idle()
    return activity
}

@Suppress("DEPRECATION")
fun webViewOf(activity: Activity): WebView =
    activity.fragmentManager.findFragmentByTag(LoginActivityImpl.FRAGMENT_TAG).view as WebView

/** The player's part on the sign-in page: picks a link there and lands on the redirect. */
fun signInOnPage(activity: Activity, linkId: String, editPage: (String) -> String = { it }) {
    val webView = webViewOf(activity)
    // editPage may rewrite the loaded URL before a link is chosen. The chosen location is then
    // given to the WebViewClient as if the WebView were navigating there.
    val location = SignInBrowser.choose(editPage(shadowOf(webView).lastLoadedUrl), linkId)
    @Suppress("DEPRECATION")
    shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, location)
}
