/*
 * Base class for handler fragments. It guarantees that every login request gets exactly one
 * LoginResponse, whether the handler answers or the activity is left early.
 */
package com.taptap.sdk.login.internal.handlers

import android.app.Fragment
import com.taptap.sdk.login.internal.LoginActivityImpl
import com.taptap.sdk.login.internal.LoginManager
import com.taptap.sdk.login.internal.bean.LoginRequest
import com.taptap.sdk.login.internal.bean.LoginResponse

/**
 * A handler's fragment: it answers its request once, then closes the login activity.
 */
internal abstract class LoginFragment : Fragment() {
    /**
     * Without this flag, a fragment that answers and finishes would answer again as a cancel when
     * onDestroy sees isFinishing.
     */
    private var answered = false

    @Suppress("DEPRECATION")
    protected val request: LoginRequest?
        get() = arguments?.getParcelable(LoginActivityImpl.PARAM_REQUEST)

    protected fun answer(response: LoginResponse) {
        if (answered) return
        answered = true
        // The response is handed over before finish, so it is delivered even though the activity
        // then closes.
        LoginManager.handleLoginResponse(activity, request, response)
        activity.finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Leaving the login activity, with back or otherwise, before an answer is a cancel; a
        // fragment replaced by the web page is not.
        if (activity?.isFinishing == true) {
            answer(LoginResponse(request?.state, cancel = true))
        }
    }
}
