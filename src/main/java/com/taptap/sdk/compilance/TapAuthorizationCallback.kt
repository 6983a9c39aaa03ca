/*
 * Declares the five outcomes of authorizing and then querying the player's identity state.
 */
package com.taptap.sdk.compilance

import com.taptap.sdk.compilance.bean.IdentityVerifyState

/**
 * The outcome of authorizing through the sign-in service and asking for the player's identity.
 */
interface TapAuthorizationCallback {
    fun onSuccess(identifyState: IdentityVerifyState)

    fun onCancel()

    fun onFail(e: Throwable)

    fun goToUnderReview()

    fun goToRealNameManual()
}
