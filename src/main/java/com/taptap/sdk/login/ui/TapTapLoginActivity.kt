/*
 * The activity that hosts a login. It delegates setup, activity results and the web fallback to
 * one LoginActivityImpl. ClientLoginFragment calls back into it through TapLoginActivityCallback.
 */
package com.taptap.sdk.login.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.taptap.sdk.login.internal.LoginActivityImpl
import com.taptap.sdk.login.internal.bean.LoginRequest

/**
 * The activity that LoginManager starts for each login or auth; LoginActivityImpl runs it.
 */
internal class TapTapLoginActivity : Activity(), LoginActivityImpl.TapLoginActivityCallback {
    /**
     * One impl per activity instance; a recreated activity gets a new one.
     */
    private val impl = LoginActivityImpl()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            impl.onCreate(this)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // super runs first, then impl gets the same result.
        impl.onActivityResult(this, requestCode, resultCode, data)
    }

    /**
     * Called by ClientLoginFragment when the other app's login activity cannot be started.
     */
    override fun fallbackToWeb(request: LoginRequest) {
        impl.fallbackToWeb(this, request)
    }
}
