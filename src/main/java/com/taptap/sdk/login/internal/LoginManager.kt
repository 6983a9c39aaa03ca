/*
 * Coordinates TapTap login and authorization. init must run first: it restores the cached account,
 * builds the NetworkClient and sets the flag that authWithScope, loginWithScope,
 * getCurrentTapAccount and logout assert. Each request kind allows one pending callback, builds a
 * LoginRequest with a random state and starts the login activity. The result comes back through
 * handleLoginResponse, which checks the state, exchanges a code for a token and, for logins,
 * fetches the profile into AccountManager. notifyCancel and notifyFail route by request.isAuth,
 * track only logins and clear the callback so the next request can start.
 */
package com.taptap.sdk.login.internal

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import com.taptap.sdk.kit.ITapTapOptionsInternal
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.extensions.generateSessionId
import com.taptap.sdk.kit.internal.identifier.TapIdentifierUtil
import com.taptap.sdk.kit.internal.service.TapTapServices
import com.taptap.sdk.login.AccessToken
import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.internal.bean.LoginRequest
import com.taptap.sdk.login.internal.bean.LoginResponse
import com.taptap.sdk.login.internal.net.HttpCallback
import com.taptap.sdk.login.internal.net.NetworkClient
import java.util.UUID

internal object LoginManager {
    /**
     * Created in init; reading it earlier throws, as for any unset lateinit property.
     */
    lateinit var networkClient: NetworkClient
        private set

    lateinit var clientId: String
        private set

    /**
     * Stays 0 until init copies the caller's region type.
     */
    var regionType: Int = 0
        private set

    /**
     * Set by the login activity when it picks a handler; the success, fail and cancel tracking
     * events map it to their login_type value.
     */
    internal var currentLoginEntrance: LoginEntrance = LoginEntrance.WEB

    /**
     * A non-null value means an auth request is in flight, and new auth requests are rejected
     * until a notify or success path sets it back to null.
     */
    private var authCallback: TapTapCallback<AccessToken>? = null
    internal var loginCallback: TapTapCallback<TapTapAccount>? = null
    /**
     * Volatile so a new id written by loginWithScope is visible to other threads that read it when
     * tracking.
     */
    @Volatile
    internal var currentSessionId: String = ""

    private var isInitialized: Boolean = false

    fun init(
        clientId: String,
        clientToken: String,
        regionType: Int,
        options: ITapTapOptionsInternal,
    ) {
        // A second init only logs and returns, so the first clientId and regionType stay in
        // effect.
        if (isInitialized) {
            TapLogger.logd("TapLogin", "LoginManager is already initialized, do not init again")
            return
        }

        // Runs before the network client exists and before isInitialized is set, restoring the
        // cached or migrated account.
        AccountManager.init()

        this.clientId = clientId
        this.regionType = regionType

        networkClient = NetworkClient(clientId, regionType)
        // Both result callbacks are empty, so the outcome of this refresh is reported to no one.
        networkClient.refreshToken({ }, { })

        isInitialized = true
        LoginTracker.trackInit()
    }

    fun authWithScope(
        activity: Activity,
        scopes: Array<String>,
        isPreApproved: Boolean,
        callback: TapTapCallback<AccessToken>
    ) {
        assertInitialized()

        // The new caller fails at once and the pending request keeps its callback.
        if (authCallback != null) {
            callback.onFail(TapTapException("Another auth request is in progress"))
            return
        }

        authCallback = callback

        startLoginProcess(activity, scopes, isPreApproved, isAuth = true)
    }

    fun loginWithScope(
        activity: Activity,
        scopes: Array<String>,
        callback: TapTapCallback<TapTapAccount>
    ) {
        loginWithScope(activity, scopes, false, callback)
    }

    fun loginWithScope(
        activity: Activity,
        scopes: Array<String>,
        isPreApproved: Boolean,
        callback: TapTapCallback<TapTapAccount>
    ) {
        // 生成新的 session_id 用于追踪本次登录流程
        currentSessionId = generateSessionId()

        // Track API call start
        LoginTracker.trackStart("loginWithScopes", currentSessionId)

        // The session id and the start event are recorded before this check, so a call made before
        // init is tracked as started and then throws.
        assertInitialized()

        // The login_type reported here is the entrance left by the earlier flow, since this
        // request has not chosen one yet.
        if (loginCallback != null) {
            LoginTracker.trackFail(
                "loginWithScopes",
                currentSessionId,
                mapOf(
                    "login_type" to when (currentLoginEntrance) {
                        LoginEntrance.CLOUD -> "cloud"
                        LoginEntrance.CLIENT -> "mobile_client"
                        LoginEntrance.WEB -> "embedded_web"
                    }
                ),
                -1,
                "Another login request is in progress"
            )
            callback.onFail(TapTapException("Another login request is in progress"))
            return
        }

        if (scopes.isEmpty()) {
            LoginTracker.trackFail(
                "loginWithScopes",
                currentSessionId,
                mapOf(
                    "login_type" to when (currentLoginEntrance) {
                        LoginEntrance.CLOUD -> "cloud"
                        LoginEntrance.CLIENT -> "mobile_client"
                        LoginEntrance.WEB -> "embedded_web"
                    }
                ),
                -1,
                "Scope is empty"
            )
            callback.onFail(TapTapException("Scope cannot be empty"))
            return
        }

        // Stored only after both checks pass, so a rejected call never replaces the pending
        // callback.
        loginCallback = callback

        startLoginProcess(activity, scopes, isPreApproved, isAuth = false)
    }

    private fun startLoginProcess(
        activity: Activity,
        scopes: Array<String>,
        isPreApproved: Boolean,
        isAuth: Boolean,
    ) {
        val actualScopes = scopes.toMutableList()

        // The compliance age-range scope is added only for logins, and only when that service is
        // found and returns a String not already listed. For example, scopes [a] with a returned b
        // become [a, b], while a returned a leaves [a].
        if (!isAuth) {
            val ageRangeScope =
                TapTapServices.find("TapTapCompliance")?.execute(
                    activity,
                    "getAgeRangeScope",
                    emptyMap<String, Any>()
                ) as? String
            if (ageRangeScope != null && !actualScopes.contains(ageRangeScope)) {
                actualScopes.add(ageRangeScope)
            }
        }

        // Random per request; handleLoginResponse rejects any response whose id differs from it.
        val state = UUID.randomUUID().toString()
        val scope = actualScopes.toTypedArray()
        val info = generateInfo(activity, isPreApproved)
        val request = LoginRequest(
            state,
            clientId,
            scope,
            "4.3.10",
            info,
            regionType,
            isPreApproved,
            isAuth = isAuth,
        )
        LoginActivityImpl.startLoginActivity(activity, request)
    }

    fun handleLoginResponse(context: Context, request: LoginRequest?, response: LoginResponse?) {
        // Check if request and response match and request is valid.
        if (request == null || response == null || request.state != response.id) {
            // A missing request or response, or a state mismatch, fails; with a null request
            // notifyFail uses the login branch.
            notifyFail(request, TapTapException("Fail to login"))
            return
        }

        // Checks run in a fixed order: the cancel flag, then the error message, then the code,
        // then the token.
        if (response.cancel) {
            notifyCancel(request)
            return
        }

        if (!response.errorMessage.isNullOrEmpty()) {
            // An access_denied error counts as a user cancel rather than a failure.
            if (response.errorMessage == "access_denied") {
                notifyCancel(request)
            } else {
                notifyFail(request, TapTapException(response.errorMessage ?: "Fail to login"))
            }
            return
        }

        // Records login success only; the auth branch of handleLoginWithToken never invokes it.
        val onSuccess: () -> Unit = {
            LoginTracker.trackSuccess(
                "loginWithScopes",
                currentSessionId,
                mapOf(
                    "login_type" to when (currentLoginEntrance) {
                        LoginEntrance.CLOUD -> "cloud"
                        LoginEntrance.CLIENT -> "mobile_client"
                        LoginEntrance.WEB -> "embedded_web"
                    }
                )
            )
        }

        when {
            // A code takes priority over a token when both are present, and it is exchanged for a
            // token first.
            response.code != null -> handleLoginWithCode(response.code!!, request, onSuccess)
            response.token != null -> handleLoginWithToken(response.token!!, request, onSuccess)
            else -> notifyFail(request, TapTapException("Fail to login"))
        }
    }

    private fun handleLoginWithCode(
        code: String,
        request: LoginRequest?,
        onSuccess: () -> Unit
    ) {
        val codeVerifier = request?.codeVerifier ?: ""
        networkClient.loginWithCode(
            code,
            codeVerifier,
            object : TapTapCallback<AccessToken> {
                override fun onSuccess(result: AccessToken) {
                    // The exchanged token joins the same path as a token returned directly.
                    handleLoginWithToken(result, request, onSuccess)
                }

                override fun onFail(exception: TapTapException) {
                    notifyFail(request, exception)
                }

                override fun onCancel() {
                    notifyCancel(request)
                }
            }
        )
    }

    internal fun handleLoginWithToken(
        token: AccessToken,
        request: LoginRequest?,
        onSuccess: () -> Unit
    ) {
        // Auth requests end with the raw token, so no profile is fetched and AccountManager is
        // left unchanged.
        if (request?.isAuth == true) {
            authCallback?.onSuccess(token)
            authCallback = null
        } else {
            networkClient.fetchProfile(token,
                object : HttpCallback<TapTapAccount> {
                    override fun onSuccess(data: TapTapAccount) {
                        // Storing the account first persists it and pushes its openId before the
                        // caller hears of success, so getCurrentTapAccount already returns it
                        // inside the callback.
                        AccountManager.account = data
                        onSuccess.invoke()
                        loginCallback?.onSuccess(data)
                        // Cleared after delivery, which lets the next loginWithScope pass its
                        // in-progress check.
                        loginCallback = null
                    }

                    override fun onFail(exception: TapTapException) {
                        notifyFail(request, exception)
                    }
                })
        }
    }

    fun getCurrentTapAccount(): TapTapAccount? {
        // Throws if init has not run, rather than returning null.
        assertInitialized()
        return AccountManager.account
    }

    fun logout() {
        assertInitialized()
        // Deletes the stored and legacy entries and assigns null, which also sends a null openId
        // to the kit service.
        AccountManager.clearCache()
    }

    fun notifyCancel(request: LoginRequest?) {
        // A null request, or one whose isAuth is false, takes the login branch.
        if (request?.isAuth == true) {
            authCallback?.onCancel()
            authCallback = null
        } else {
            val loginType = when (currentLoginEntrance) {
                LoginEntrance.CLOUD -> "cloud"
                LoginEntrance.CLIENT -> "mobile_client"
                LoginEntrance.WEB -> "embedded_web"
            }
            LoginTracker.trackCancel(
                "loginWithScopes",
                currentSessionId,
                mapOf("login_type" to loginType)
            )
            loginCallback?.onCancel()
            loginCallback = null
        }
    }

    fun notifyFail(request: LoginRequest?, exception: TapTapException) {
        if (request?.isAuth == true) {
            // Only the login branch records a tracking event; authorization failures reach the
            // auth callback alone.
            authCallback?.onFail(exception)
            authCallback = null
        } else {
            val loginType = when (currentLoginEntrance) {
                LoginEntrance.CLOUD -> "cloud"
                LoginEntrance.CLIENT -> "mobile_client"
                LoginEntrance.WEB -> "embedded_web"
            }
            LoginTracker.trackFail(
                "loginWithScopes",
                currentSessionId,
                mapOf("login_type" to loginType),
                -1,
                exception.message
            )
            loginCallback?.onFail(exception)
            loginCallback = null
        }
    }

    private fun assertInitialized() {
        if (!isInitialized) {
            // Thrown synchronously to the caller, never delivered through a callback.
            throw TapTapException("TapLogin has not been initialized!")
        }
    }

    /**
     * Builds an ampersand-joined key=value string. Orientation is vertical only for portrait and
     * horizontal for every other configuration value, and preapproved is 1 or 0. For example, a
     * landscape call with pre-approval yields orientation=horizontal and preapproved=1.
     */
    private fun generateInfo(activity: Activity, isPreApproved: Boolean): String {
        return "biz_source=GAME" +
            "&client_id=$clientId" +
            "&uuid=${TapIdentifierUtil.getInstallUUID()}" +
            "&name=TapLoginAndroid" +
            "&orientation=${
                if (activity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    "vertical"
                } else {
                    "horizontal"
                }
            }" +
            "&version=4.3.10" +
            "&version_code=403100000" +
            "&preapproved=${if (isPreApproved) 1 else 0}"
    }

}
