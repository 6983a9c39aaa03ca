/*
 * Routes login through the installed client app. Requests without a phone verify token come here;
 * the rest go to PhoneLoginHandler.
 */
package com.taptap.sdk.login.internal.handlers.client

import android.app.Activity
import android.app.Fragment
import android.content.Intent
import com.taptap.sdk.login.internal.bean.LoginRequest
import com.taptap.sdk.login.internal.handlers.LoginHandler

/**
 * Login through the installed client app; requests with a phone token go to PhoneLoginHandler.
 */
internal class ClientLoginHandler : LoginHandler {
    /**
     * The two handlers never both accept one request, because the phoneVerifyToken checks are
     * opposite.
     */
    override fun canHandle(activity: Activity, request: LoginRequest): Boolean =
        request.phoneVerifyToken == null && isClientInstalled(activity)

    override val fragment: Fragment
        get() = ClientLoginFragment().apply { loginIntent = Intent(ACTION_LOGIN) }

    companion object {
        /** The action of the client app's login activity. */
        const val ACTION_LOGIN = "com.taptap.sdk.action.LOGIN"

        /**
         * The client counts as installed when some activity resolves ACTION_LOGIN; this ignores
         * which package provides it.
         */
        fun isClientInstalled(activity: Activity): Boolean =
            activity.packageManager.resolveActivity(Intent(ACTION_LOGIN), 0) != null
    }
}
