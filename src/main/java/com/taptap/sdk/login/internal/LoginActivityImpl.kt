/*
 * Drives the login screen. A LoginRequest travels as an Intent extra into TapTapLoginActivity,
 * whose onCreate reads it back and hosts one login fragment under a fixed tag. The first handler,
 * in cloud, client, phone order, that accepts the request supplies the fragment and sets
 * LoginManager's entrance. If none accepts or one throws, the web handler's fragment is used
 * instead. Activity results are forwarded to whichever fragment holds the tag.
 */
package com.taptap.sdk.login.internal

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.login.internal.bean.LoginRequest
import com.taptap.sdk.login.internal.handlers.client.ClientLoginHandler
import com.taptap.sdk.login.internal.handlers.cloud.CloudLoginHandler
import com.taptap.sdk.login.internal.handlers.phone.PhoneLoginHandler
import com.taptap.sdk.login.internal.handlers.web.WebHandler
import com.taptap.sdk.login.ui.TapTapLoginActivity

internal class LoginActivityImpl {

    companion object {
        /**
         * Used for every add and lookup, so onActivityResult and fallbackToWeb find the fragment
         * added by onCreate or by fallbackToWeb.
         */
        const val FRAGMENT_TAG = "login_fragment"
        const val PARAM_REQUEST = "request"

        fun startLoginActivity(
            context: Context,
            request: LoginRequest,
        ) {
            Intent(
                context,
                TapTapLoginActivity::class.java
            ).apply {
                putExtra(PARAM_REQUEST, request)
                context.startActivity(this)
            }
        }
    }

    /**
     * Order matters: firstOrNull picks the earliest handler whose canHandle returns true, so the
     * cloud handler is asked before the client and phone handlers.
     */
    private val loginHandlers = arrayOf(
        CloudLoginHandler(),
        ClientLoginHandler(),
        PhoneLoginHandler,
    )
    private val webHandler = WebHandler()

    @Suppress("DEPRECATION")
    fun onCreate(activity: Activity) {

        val request =
            activity.intent.getParcelableExtra<LoginRequest>(PARAM_REQUEST)

        if(request != null) {
            try {
                // The return inside run is a non-local return from onCreate, so fallbackToWeb
                // below runs only when no handler matched or an exception was caught.
                loginHandlers.firstOrNull { it.canHandle(activity, request) }
                    ?.run {
                        // The entrance is set before the fragment is added, so tracking done later
                        // by LoginManager reports this handler's login_type.
                        LoginManager.currentLoginEntrance = when (this) {
                            is CloudLoginHandler -> LoginEntrance.CLOUD
                            is ClientLoginHandler -> LoginEntrance.CLIENT
                            is PhoneLoginHandler -> LoginEntrance.CLIENT
                            else -> LoginEntrance.WEB
                        }

                        val bundle = Bundle()
                        // The fragment receives the same request through its arguments, under the
                        // key the activity extra used.
                        bundle.putParcelable(PARAM_REQUEST, request)
                        val fragmentTransaction = activity.fragmentManager.beginTransaction()
                        fragmentTransaction.add(
                            android.R.id.content,
                            fragment.apply { arguments = bundle },
                            FRAGMENT_TAG
                        )
                        fragmentTransaction.commit()
                        return
                    }
            } catch (e: Exception) {
                TapLogger.loge("TapLoginLog", "login handler error", e)
            }

            fallbackToWeb(activity, request)
        }else{
            // With a null request notifyFail takes its login branch, so a pending login callback
            // receives the failure before the activity closes.
            LoginManager.notifyFail(request, TapTapException("request cannot be null"))
            activity.finish()
        }
    }

    @Suppress("DEPRECATION")
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        // Nothing happens if no fragment holds the tag.
        activity.fragmentManager.findFragmentByTag(FRAGMENT_TAG)?.run {
            onActivityResult(requestCode, resultCode, data)
        }
    }

    @Suppress("DEPRECATION")
    fun fallbackToWeb(activity: Activity, request: LoginRequest?) {

        if(request != null) {
            LoginManager.currentLoginEntrance = LoginEntrance.WEB
            val fragmentTransaction = activity.fragmentManager.beginTransaction()
            // Removing the tagged fragment in the same transaction as the add keeps a single
            // fragment under FRAGMENT_TAG when this runs after a handler fragment was already
            // added.
            activity.fragmentManager.findFragmentByTag(FRAGMENT_TAG)
                ?.let { fragmentTransaction.remove(it) }

            val bundle = Bundle()
            bundle.putParcelable(PARAM_REQUEST, request)
            fragmentTransaction.add(
                android.R.id.content,
                webHandler.fragment.apply { arguments = bundle },
                FRAGMENT_TAG
            )
            fragmentTransaction.commit()
        }else{
            LoginManager.notifyFail(request, TapTapException("request cannot be null"))
            activity.finish()
        }
    }

    /**
     * Has the same shape as fallbackToWeb above, but its request parameter is non-null.
     */
    interface TapLoginActivityCallback {
        fun fallbackToWeb(request: LoginRequest)
    }
}
