/*
 * Routes requests that carry a phone verify token through the client app. ClientLoginFragment adds
 * the token as an extra.
 */
package com.taptap.sdk.login.internal.handlers.phone

import android.app.Activity
import android.app.Fragment
import com.taptap.sdk.login.internal.bean.LoginRequest
import com.taptap.sdk.login.internal.handlers.LoginHandler
import com.taptap.sdk.login.internal.handlers.client.ClientLoginHandler

/**
 * Login through the client app for a request that carries a phone verify token, which goes along
 * with the request.
 */
internal object PhoneLoginHandler : LoginHandler {
    /**
     * Needs both a token and an installed client.
     */
    override fun canHandle(activity: Activity, request: LoginRequest): Boolean =
        request.phoneVerifyToken != null && ClientLoginHandler.isClientInstalled(activity)

    /**
     * Reuses the client fragment, whose onCreate adds REQ_KEY_PHONE_VERIFY_TOKEN.
     */
    override val fragment: Fragment
        get() = ClientLoginHandler().fragment
}
