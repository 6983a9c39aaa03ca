/*
 * Describes one sign-in route: a check whether the route applies, and a fragment that performs it.
 */
package com.taptap.sdk.login.internal.handlers

import android.app.Activity
import android.app.Fragment
import com.taptap.sdk.login.internal.bean.LoginRequest

/**
 * One way to sign in: whether it can take a request here, and the fragment that runs it.
 */
internal interface LoginHandler {
    /**
     * May record state that fragment later uses, as CloudLoginHandler does, so fragment should be
     * read after canHandle returns true on the same instance.
     */
    fun canHandle(activity: Activity, request: LoginRequest): Boolean

    /** A new fragment on each read; the request comes in its arguments. */
    val fragment: Fragment
}
