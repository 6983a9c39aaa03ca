/*
 * Drives a full sign-in of ExampleGameActivity under Robolectric. It points the login module at a
 * local server, launches the login activity the game requested, and makes the choice on the
 * sign-in page. It then pumps the main looper until the game records an outcome or ten seconds
 * pass.
 */
package com.taptap.sdk.example

import android.os.Looper
import android.webkit.WebView
import com.taptap.sdk.login.ui.TapTapLoginActivity
import com.taptap.sdk.stub.SignInBrowser
import com.taptap.sdk.stub.SignInServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Runs ExampleGameActivity under Robolectric against the stand-in sign-in server, doing the
 * host's part: Android starts the login activity, the player picks "alice" on the sign-in page.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        // The server is closed by use when the block ends, even if a step throws; its baseUrl goes
        // into the property that NetworkClient.baseUrl reads on every request.
        SignInServer().use { server ->
            System.setProperty("taptap.login.server", server.baseUrl)
            val game = Robolectric.buildActivity(ExampleGameActivity::class.java).setup().get()

            // Robolectric only records the intent the game started, so the login activity is built
            // here from that same intent.
            val login = Robolectric.buildActivity(TapTapLoginActivity::class.java, shadowOf(game).nextStartedActivity)
                .setup().get()
            // Runs pending main-thread work so the login fragment and its WebView exist before
            // they are looked up.
            shadowOf(Looper.getMainLooper()).idle()
            @Suppress("DEPRECATION")
            val page = login.fragmentManager.findFragmentByTag("login_fragment").view as WebView
            // Feeds the page's last URL and the chosen player to SignInBrowser, and hands the
            // result to the page's client as if the page had redirected.
            val redirect = SignInBrowser.choose(shadowOf(page).lastLoadedUrl, "alice")
            @Suppress("DEPRECATION")
            shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, redirect)

            // Network calls run on a background thread and post their callbacks to the main
            // looper, so the looper must keep being idled until outcome is set.
            val end = System.currentTimeMillis() + 10_000
            while (game.outcome == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
            println("Example: ${game.outcome}")
        }
    }
}
