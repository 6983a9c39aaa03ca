/*
 * Handler for the sign-in web page, accepting every request.
 */
package com.taptap.sdk.login.internal.handlers.web

import android.app.Activity
import android.app.Fragment
import com.taptap.sdk.login.internal.bean.LoginRequest
import com.taptap.sdk.login.internal.handlers.LoginHandler

/**
 * Login on the sign-in web page; it can take any request.
 */
internal class WebHandler : LoginHandler {
    /**
     * Always true, so it can serve as the last resort.
     */
    override fun canHandle(activity: Activity, request: LoginRequest): Boolean = true

    override val fragment: Fragment
        get() = WebLoginFragment()
}
