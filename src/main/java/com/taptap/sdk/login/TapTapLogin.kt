package com.taptap.sdk.login

import android.app.Activity
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.login.internal.LoginManager

/**
 * The game's way into login; call TapTapSdk.init first.
 */
object TapTapLogin {
    @JvmStatic
    fun loginWithScope(
        activity: Activity,
        scopes: Array<String>,
        callback: TapTapCallback<TapTapAccount>
    ) {
        LoginManager.loginWithScope(activity, scopes, callback)
    }

    @JvmStatic
    fun authWithScope(
        activity: Activity,
        scopes: Array<String>,
        callback: TapTapCallback<AccessToken>
    ) {
        LoginManager.authWithScope(activity, scopes, false, callback)
    }

    @JvmStatic
    fun getCurrentTapAccount(): TapTapAccount? = LoginManager.getCurrentTapAccount()

    @JvmStatic
    fun logout() {
        LoginManager.logout()
    }
}
