/*
 * Public facade that forwards each call to LoginManager unchanged.
 */
package com.taptap.sdk.login

import android.app.Activity
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.login.internal.LoginManager

/**
 * The game's way into login; call TapTapSdk.init first.
 */
object TapTapLogin {
    @JvmStatic
    @JvmOverloads
    fun loginWithScope(
        activity: Activity,
        scopes: Array<String>,
        callback: TapTapCallback<TapTapAccount>,
        isPreApproved: Boolean = false
    ) {
        LoginManager.loginWithScope(activity, scopes, isPreApproved, callback)
    }

    /**
     * authWithScope yields only the AccessToken, without a profile.
     */
    @JvmStatic
    @JvmOverloads
    fun authWithScope(
        activity: Activity,
        scopes: Array<String>,
        callback: TapTapCallback<AccessToken>,
        isPreApproved: Boolean = false
    ) {
        LoginManager.authWithScope(activity, scopes, isPreApproved, callback)
    }

    @JvmStatic
    fun getCurrentTapAccount(): TapTapAccount? = LoginManager.getCurrentTapAccount()

    @JvmStatic
    fun logout() {
        LoginManager.logout()
    }
}
