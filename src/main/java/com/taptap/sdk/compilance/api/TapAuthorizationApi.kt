/*
 * Chains two asynchronous steps to learn whether the player's identity is verified. First it
 * authorizes through LoginManager for the compliance scope. Then it uses the token it gets to call
 * the identity endpoint. It maps the answer's status onto TapAuthorizationCallback. A failure in
 * either step goes to onFail, and a cancel during authorization goes to onCancel.
 */
package com.taptap.sdk.compilance.api

import android.app.Activity
import com.taptap.sdk.compilance.TapAuthorizationCallback
import com.taptap.sdk.compilance.bean.IdentityVerifyState
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.login.AccessToken
import com.taptap.sdk.login.internal.LoginManager
import com.taptap.sdk.login.internal.net.HttpCallback

object TapAuthorizationApi {
    /** The scope that lets the game read the player's identity verification. */
    const val IDENTITY_SCOPE = "compliance"

    /**
     * Authorizes the game for IDENTITY_SCOPE, then asks the identity service for the player's
     * verification state.
     */
    fun checkAuthorizationFromTapTap(activity: Activity, callback: TapAuthorizationCallback) {
        // isPreApproved is false here. On success, the token it returns is what authorizes the
        // next request.
        LoginManager.authWithScope(activity, arrayOf(IDENTITY_SCOPE), false, object : TapTapCallback<AccessToken> {
            override fun onSuccess(result: AccessToken) {
                // With a null form this is a GET, and the token is sent as the bearer; the
                // callback runs on the main thread.
                LoginManager.networkClient.request(
                    "/identity/verify-state",
                    null,
                    result,
                    IdentityVerifyState.serializer(),
                    object : HttpCallback<IdentityVerifyState> {
                        override fun onSuccess(data: IdentityVerifyState) {
                            // The status is matched as an exact string: "verified" goes to
                            // onSuccess and "under_review" to goToUnderReview. Anything else,
                            // including "unverified" or an unknown value, goes to
                            // goToRealNameManual.
                            when (data.status) {
                                IdentityVerifyState.VERIFIED -> callback.onSuccess(data)
                                IdentityVerifyState.UNDER_REVIEW -> callback.goToUnderReview()
                                else -> callback.goToRealNameManual()
                            }
                        }

                        override fun onFail(exception: TapTapException) = callback.onFail(exception)
                    })
            }

            override fun onFail(exception: TapTapException) = callback.onFail(exception)

            override fun onCancel() = callback.onCancel()
        })
    }
}
