/*
 * Derives the PKCE code challenge that WebLoginFragment puts into the sign-in URL.
 */
package com.taptap.sdk.login.internal.util

import android.util.Base64
import java.security.MessageDigest

internal object CodeUtil {
    /**
     * The S256 code challenge of RFC 7636: base64url of the verifier's SHA-256, without padding.
     */
    fun getCodeChallenge(codeVerifier: String): String {
        // The verifier is hashed as US-ASCII bytes. NO_WRAP keeps the result on one line for a
        // query parameter.
        val digest = MessageDigest.getInstance("SHA-256").digest(codeVerifier.toByteArray(Charsets.US_ASCII))
        return Base64.encodeToString(digest, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }
}
