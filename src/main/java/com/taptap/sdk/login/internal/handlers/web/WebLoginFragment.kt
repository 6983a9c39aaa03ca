/*
 * Signs the player in on the sign-in service's page in a WebView. The page is opened from the
 * request's fields. Every navigation is checked against the request's redirectUri. The first one
 * that matches is answered with its state, code and error query parameters.
 */
package com.taptap.sdk.login.internal.handlers.web

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.taptap.sdk.login.internal.bean.LoginRequest
import com.taptap.sdk.login.internal.bean.LoginResponse
import com.taptap.sdk.login.internal.handlers.LoginFragment
import com.taptap.sdk.login.internal.net.NetworkClient
import com.taptap.sdk.login.internal.util.CodeUtil

/**
 * Shows the sign-in page for the request and reads the redirect to its redirectUri as the
 * response.
 */
internal class WebLoginFragment : LoginFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // A new WebView is made each time the view is created.
        val webView = WebView(activity)
        webView.settings.javaScriptEnabled = true
        // Both overloads route to onRedirect, so the check runs whichever one the platform calls.
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                onRedirect(request.url)

            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean =
                onRedirect(Uri.parse(url))
        }
        // Without a request the page stays blank; leaving the activity still answers with a
        // cancel.
        request?.let { webView.loadUrl(signInUrl(it)) }
        return webView
    }

    private fun onRedirect(uri: Uri): Boolean {
        // Returning false lets the WebView load the URL itself.
        val redirectUri = request?.redirectUri ?: return false
        if (!uri.toString().startsWith(redirectUri)) return false
        answer(
            LoginResponse(
                uri.getQueryParameter("state"),
                errorMessage = uri.getQueryParameter("error"),
                code = uri.getQueryParameter("code"),
            )
        )
        // True keeps the WebView from loading the redirect.
        return true
    }

    companion object {
        /**
         * Null fields such as info are dropped by encodeForm. Scopes are joined with commas, so
         * ["public_profile","compliance"] becomes public_profile%2Ccompliance. Only the challenge
         * of the verifier goes into the URL.
         */
        fun signInUrl(request: LoginRequest): String =
            NetworkClient.baseUrl + "/oauth/authorize?" + NetworkClient.encodeForm(
                mapOf(
                    "client_id" to request.clientId,
                    "response_type" to request.responseType,
                    "redirect_uri" to request.redirectUri,
                    "state" to request.state,
                    "scope" to request.scopes.joinToString(","),
                    "code_challenge" to CodeUtil.getCodeChallenge(request.codeVerifier),
                    "code_challenge_method" to request.codeChallengeMethod,
                    "info" to request.info,
                )
            )
    }
}
