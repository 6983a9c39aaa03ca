/*
 * Starts the SDK with this game's client options and asks the player to sign in with the
 * public_profile scope. It does both right away in onCreate. The result ends up as one line of
 * text in outcome.
 */
package com.taptap.sdk.example

import android.app.Activity
import android.os.Bundle
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.TapTapLogin

/** A game's activity: starts the SDK, then signs the player in. */
class ExampleGameActivity : Activity() {
    /**
     * Stays null until exactly one of the three callbacks below runs; ExampleRun polls it to know
     * the login has ended.
     */
    var outcome: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before loginWithScope, since login relies on the account and network client
        // that init sets up.
        TapTapSdk.init(this, TapTapSdkOptions("example-client-id", "example-client-token", 0))
        TapTapLogin.loginWithScope(this, arrayOf("public_profile"), object : TapTapCallback<TapTapAccount> {
            override fun onSuccess(result: TapTapAccount) {
                outcome = "signed in: ${result.name} (${result.openId})"
            }

            override fun onFail(exception: TapTapException) {
                outcome = "failed: ${exception.message}"
            }

            override fun onCancel() {
                outcome = "cancelled"
            }
        })
    }
}
