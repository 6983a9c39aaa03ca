/*
 * Tests the authorization dialog for identity verification. They check how its texts and its
 * disagree button depend on the isTapUser and useManual flags, and which
 * ComplianceAuthorizationCallback method each path ends in. Recorder logs every callback as one
 * string, so a test compares the whole sequence at once. Agreeing starts a full web login against
 * the sign-in server, so those tests chain show, openLoginActivity and signInOnPage, then pump the
 * looper until the recorder hears back.
 */
package com.taptap.sdk.compilance

import android.app.Activity
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.taptap.sdk.SignInServerRule
import com.taptap.sdk.compilance.bean.IdentityVerifyState
import com.taptap.sdk.compilance.widget.dialog.TapAuthorizationDialog
import com.taptap.sdk.gameActivity
import com.taptap.sdk.idleUntil
import com.taptap.sdk.openLoginActivity
import com.taptap.sdk.restartSdk
import com.taptap.sdk.signInOnPage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AuthorizationDialogTest {
    @get:Rule
    val server = SignInServerRule()

    /**
     * Each call is stored as a string; for example, a success with status verified becomes
     * "success:verified". This keeps the expectations as plain lists.
     */
    private class Recorder : ComplianceAuthorizationCallback {
        val calls = mutableListOf<String>()

        override fun onRealNameSuccess(identifyState: IdentityVerifyState) {
            calls += "success:${identifyState.status}"
        }

        override fun goToUnderReview() {
            calls += "underReview"
        }

        override fun goToRealNameManual(fromTapTap: Boolean) {
            calls += "manual:$fromTapTap"
        }

        override fun onCloseRealName() {
            calls += "close"
        }
    }

    @Suppress("DEPRECATION")
    private fun show(isTapUser: Boolean, useManual: Boolean, recorder: Recorder = Recorder()): Pair<Activity, TapAuthorizationDialog> {
        val host = gameActivity()
        val dialog = TapAuthorizationDialog.newInstance(isTapUser, useManual, recorder)
        dialog.show(host.fragmentManager, "authorization")
        // Idling lets the fragment transaction commit, so the dialog's view exists before find is
        // used.
        shadowOf(Looper.getMainLooper()).idle()
        return host to dialog
    }

    /**
     * Both !! operators fail the test at once if the dialog has no view yet or lacks the id.
     */
    private fun TapAuthorizationDialog.find(id: Int): View = view!!.findViewById<View>(id)!!

    @Test
    fun theDialogShowsTheSettingsTextsAndTheDisagreeButtonOnlyForManualNonTapUsers() {
        val (_, dialog) = show(isTapUser = false, useManual = true)
        assertEquals("Verify your identity", (dialog.find(R.id.tv_title) as TextView).text.toString())
        assertEquals("Share my verification", (dialog.find(R.id.tv_agree_use_button) as TextView).text.toString())
        assertEquals("Verify in the game instead", (dialog.find(R.id.tv_disagree_use_button) as TextView).text.toString())
        assertTrue(shadowOf(dialog.find(R.id.web_content) as WebView).lastLoadDataWithBaseURL.data.startsWith("<p>"))
        assertEquals(View.VISIBLE, dialog.find(R.id.tv_disagree_use_button).visibility)
        assertEquals(View.VISIBLE, dialog.find(R.id.iv_close).visibility)

        // Either isTapUser true or useManual false on its own is enough to hide the disagree
        // button.
        assertEquals(View.GONE, show(isTapUser = true, useManual = true).second.find(R.id.tv_disagree_use_button).visibility)
        assertEquals(View.GONE, show(isTapUser = false, useManual = false).second.find(R.id.tv_disagree_use_button).visibility)
    }

    @Test
    fun agreeAuthorizesAndFollowsThePlayersIdentityState() {
        // Each link id maps to the single callback its identity state should produce. restartSdk
        // at the start of each round clears the login left by the previous round, so the next
        // agree can start a new one.
        mapOf("alice" to "success:verified", "bob" to "underReview", "carol" to "manual:true").forEach { (user, outcome) ->
            restartSdk()
            val recorder = Recorder()
            val (host, dialog) = show(isTapUser = true, useManual = false, recorder)
            val agree = dialog.find(R.id.tv_agree_use_button)
            agree.performClick()
            // A click disables the agree button while the flow runs. A denied flow enables it
            // again, as the next test shows.
            assertFalse(agree.isClickable)
            signInOnPage(openLoginActivity(host), user)
            idleUntil { recorder.calls.isNotEmpty() }
            assertEquals(listOf(outcome), recorder.calls)
        }
    }

    @Test
    fun aDeniedAuthorizationLetsThePlayerAgreeAgain() {
        val recorder = Recorder()
        val (host, dialog) = show(isTapUser = true, useManual = false, recorder)
        val agree = dialog.find(R.id.tv_agree_use_button)
        agree.performClick()
        signInOnPage(openLoginActivity(host), "deny")
        // Re-enabling the agree button is the only trace of a denial, and no callback method is
        // called.
        idleUntil { agree.isClickable }
        assertEquals(emptyList<String>(), recorder.calls)
    }

    @Test
    fun disagreeAndCloseAnswerTheCaller() {
        val recorder = Recorder()
        // Two dialogs share one recorder, so the order of the list also checks that each button
        // answers exactly once. Disagree reports fromTapTap as false.
        show(isTapUser = false, useManual = true, recorder).second.find(R.id.tv_disagree_use_button).performClick()
        show(isTapUser = false, useManual = true, recorder).second.find(R.id.iv_close).performClick()
        assertEquals(listOf("manual:false", "close"), recorder.calls)
    }
}
