/*
 * Sends the login module's HTTP calls. Every request goes through request. It runs on one shared
 * background thread, builds a GET or a form POST, and turns non-2xx statuses and all errors into
 * TapTapException. It decodes JSON bodies with the given deserializer and posts the outcome to the
 * main looper. The token, refresh and profile helpers build the form or token for request and
 * adapt its callback. refreshToken also writes the new token into AccountManager.
 */
package com.taptap.sdk.login.internal.net

import android.os.Handler
import android.os.Looper
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.login.AccessToken
import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.internal.AccountManager
import kotlinx.serialization.DeserializationStrategy
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors

/**
 * Talks to the sign-in service over HTTP on a background thread; every callback runs on the main
 * thread.
 */
internal class NetworkClient(private val clientId: String, private val regionType: Int) {

    companion object {
        /** System property holding the sign-in service's base URL. */
        const val SERVER_PROPERTY = "taptap.login.server"

        val baseUrl: String
            get() = (System.getProperty(SERVER_PROPERTY) ?: "http://localhost:8090").trimEnd('/')

        /**
         * Entries with null values are dropped, and only values are encoded: {"a" to "x y", "b" to
         * null} gives "a=x+y".
         */
        fun encodeForm(params: Map<String, String?>): String = params.entries
            .filter { it.value != null }
            .joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }

        /**
         * One thread shared by all instances, so requests run one at a time in the order
         * submitted. Being a daemon, it does not keep the process alive.
         */
        private val executor = Executors.newSingleThreadExecutor { Thread(it, "TapLoginNet").apply { isDaemon = true } }
    }

    /**
     * Refreshes the stored account's token and stores the new one, unless the account changed
     * meanwhile; fails at once when there is no account to refresh.
     */
    fun refreshToken(onSuccess: (AccessToken) -> Unit, onFail: (TapTapException) -> Unit) {
        // The account is captured now and compared after the response.
        val account = AccountManager.account
        val refreshToken = account?.accessToken?.refreshToken
        if (account == null || refreshToken == null) {
            onFail(TapTapException("No account to refresh"))
            return
        }
        val form = mapOf(
            "grant_type" to "refresh_token",
            "client_id" to clientId,
            "refresh_token" to refreshToken,
        )
        request("/oauth/token", form, null, AccessToken.serializer(), object : HttpCallback<AccessToken> {
            override fun onSuccess(data: AccessToken) {
                // Data class equality: if the account was replaced or removed during the request,
                // the new token is not stored.
                if (AccountManager.account == account) {
                    AccountManager.account = account.copy(accessToken = data)
                }
                onSuccess(data)
            }

            override fun onFail(exception: TapTapException) = onFail(exception)
        })
    }

    /** Exchanges a code for a token, proving the request with its PKCE verifier. */
    fun loginWithCode(code: String, codeVerifier: String, callback: TapTapCallback<AccessToken>) {
        // Authorization-code grant; the verifier must be the one whose challenge went into the
        // sign-in URL.
        val form = mapOf(
            "grant_type" to "authorization_code",
            "client_id" to clientId,
            "code" to code,
            "code_verifier" to codeVerifier,
        )
        request("/oauth/token", form, null, AccessToken.serializer(), object : HttpCallback<AccessToken> {
            override fun onSuccess(data: AccessToken) = callback.onSuccess(data)

            override fun onFail(exception: TapTapException) = callback.onFail(exception)
        })
    }

    /**
     * GETs the profile with the token as bearer and pairs the result with that same token.
     */
    fun fetchProfile(token: AccessToken, callback: HttpCallback<TapTapAccount>) {
        request("/account/profile", null, token, Profile.serializer(), object : HttpCallback<Profile> {
            override fun onSuccess(data: Profile) = callback.onSuccess(data.toAccount(token))

            override fun onFail(exception: TapTapException) = callback.onFail(exception)
        })
    }

    /**
     * GETs path, or POSTs form when given, with the token as bearer when given, and decodes the
     * JSON answer.
     */
    fun <T> request(
        path: String,
        form: Map<String, String?>?,
        token: AccessToken?,
        deserializer: DeserializationStrategy<T>,
        callback: HttpCallback<T>,
    ) {
        executor.execute {
            val result = try {
                // path must start with "/", since it is appended directly to baseUrl.
                val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
                try {
                    token?.let {
                        // For example, "Bearer abc" when tokenType keeps its default.
                        connection.setRequestProperty("Authorization", "${it.tokenType} ${it.accessToken}")
                    }
                    // A form turns the request into a POST; without a form the connection keeps
                    // its default GET.
                    if (form != null) {
                        connection.requestMethod = "POST"
                        connection.doOutput = true
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                        connection.outputStream.use { it.write(encodeForm(form).toByteArray()) }
                    }
                    // Reading responseCode sends the request and waits for the status.
                    val status = connection.responseCode
                    val stream = if (status in 200..299) connection.inputStream else connection.errorStream
                    // A missing error stream gives an empty body.
                    val body = stream?.bufferedReader()?.use { it.readText() } ?: ""
                    if (status !in 200..299) {
                        // The status and body go into the message, for example "HTTP 401: {...}".
                        throw TapTapException("HTTP $status: $body")
                    }
                    Result.success(TapJson.json.decodeFromString(deserializer, body))
                } finally {
                    // Runs on both the success and failure paths.
                    connection.disconnect()
                }
            } catch (e: Exception) {
                // Network and decoding errors are wrapped with their message. Every failure is
                // therefore a TapTapException, which the cast below relies on.
                Result.failure(e as? TapTapException ?: TapTapException(e.message ?: e.toString()))
            }
            // Callbacks run on the main thread, not on the network thread.
            Handler(Looper.getMainLooper()).post {
                result.fold(
                    { callback.onSuccess(it) },
                    { callback.onFail(it as TapTapException) },
                )
            }
        }
    }
}
