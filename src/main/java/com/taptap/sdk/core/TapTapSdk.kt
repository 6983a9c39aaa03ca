/*
 * Entry point that must run before login. It stores the context, then initializes LoginManager
 * with the options.
 */
package com.taptap.sdk.core

import android.content.Context
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.login.internal.LoginManager

object TapTapSdk {
    /**
     * Starts the SDK: keeps the application context, then restores the stored account and makes
     * the login module's network client.
     */
    @JvmStatic
    fun init(context: Context, options: TapTapSdkOptions) {
        // The application context is stored so the global does not keep the passed activity alive.
        TapTapKit.context = context.applicationContext
        LoginManager.init(options.clientId, options.clientToken, options.region, options)
    }
}
