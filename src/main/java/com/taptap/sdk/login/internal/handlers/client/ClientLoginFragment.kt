/*
 * Hands a login request to another app's login activity and turns that app's result extras into a
 * LoginResponse. The handler sets loginIntent before the fragment is added. onCreate launches a
 * copy of that intent with the request's extras. onActivityResult decodes the result. If launching
 * throws, the activity falls back to the web page instead.
 */
package com.taptap.sdk.login.internal.handlers.client

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.login.AccessToken
import com.taptap.sdk.login.internal.LoginActivityImpl
import com.taptap.sdk.login.internal.bean.LoginResponse
import com.taptap.sdk.login.internal.handlers.LoginFragment

/**
 * Starts another app's login activity (the client's or the cloud environment's) for a result and
 * reads that result as the response; falls back to the web page when it cannot start.
 */
internal class ClientLoginFragment : LoginFragment() {
    /**
     * Set by the handler before the fragment is added; used as a template and never changed here.
     */
    var loginIntent: Intent? = null

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val request = request
        // A recreated fragment has already launched the app, and its result is still on the way;
        // with no request there is nothing to send.
        if (savedInstanceState != null || request == null) return
        try {
            // Copies the template, so the handler's intent stays unchanged.
            val intent = Intent(loginIntent).putExtras(request.toBundle())
            request.phoneVerifyToken?.let { intent.putExtra(REQ_KEY_PHONE_VERIFY_TOKEN, it) }
            // Started from the activity, so the result comes back to
            // TapTapLoginActivity.onActivityResult.
            activity.startActivityForResult(intent, REQUEST_CODE)
        } catch (e: Exception) {
            // For example, when no installed activity matches the intent; the same request is
            // retried on the web page. This relies on the activity implementing
            // TapLoginActivityCallback.
            TapLogger.loge("TapLoginLog", "start client login error", e)
            (activity as LoginActivityImpl.TapLoginActivityCallback).fallbackToWeb(request)
        }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results for other request codes are ignored.
        if (requestCode != REQUEST_CODE) return
        if (resultCode == Activity.RESULT_CANCELED) {
            // Cancel uses the state of the original request, because a cancelled app may return no
            // extras.
            answer(LoginResponse(request?.state, cancel = true))
            return
        }
        // Any result code other than cancel is read from extras. A missing extra becomes null, and
        // data itself may be null.
        val extras = data?.extras
        val token = extras?.getString(RES_KEY_TOKEN)?.let {
            try {
                // A token that does not decode is logged and becomes null. The response still
                // carries the code and error.
                TapJson.json.decodeFromString(AccessToken.serializer(), it)
            } catch (e: Exception) {
                TapLogger.loge("TapJson", throwable = e)
                null
            }
        }
        answer(
            LoginResponse(
                extras?.getString(RES_KEY_STATE),
                errorMessage = extras?.getString(RES_KEY_ERROR),
                code = extras?.getString(RES_KEY_CODE),
                token = token,
            )
        )
    }

    companion object {
        /**
         * Request code and extra keys shared with the other app's login activity.
         */
        const val REQUEST_CODE = 0x7A11
        const val REQ_KEY_PHONE_VERIFY_TOKEN = "com.taptap.sdk.request.phone_verify_token"
        const val RES_KEY_STATE = "com.taptap.sdk.response.state"
        const val RES_KEY_CODE = "com.taptap.sdk.response.code"
        const val RES_KEY_TOKEN = "com.taptap.sdk.response.token"
        const val RES_KEY_ERROR = "com.taptap.sdk.response.error"
    }
}
