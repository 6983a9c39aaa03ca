/*
 * Declares the four ways the caller handles the player's reply to the authorization dialog.
 */
package com.taptap.sdk.compilance

import com.taptap.sdk.compilance.bean.IdentityVerifyState

/**
 * The caller's answer to the authorization dialog.
 */
interface ComplianceAuthorizationCallback {
    fun onRealNameSuccess(identifyState: IdentityVerifyState)

    fun goToUnderReview()

    /** fromTapTap is true when the identity service sent the player here, false when they chose it. */
    fun goToRealNameManual(fromTapTap: Boolean)

    fun onCloseRealName()
}
