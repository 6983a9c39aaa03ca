/*
 * Holds the parameters of a PKCE-style authorization-code login request and writes them into a
 * Bundle keyed by the companion constants. It is Parcelable through @Parcelize, so the whole
 * request can also be passed between components. The code verifier is generated per instance and
 * stays in the object; only the challenge derived from it by CodeUtil goes into the Bundle.
 * Equality and hashing are written by hand because scopes is an array.
 */
package com.taptap.sdk.login.internal.bean

import android.os.Bundle
import android.os.Parcelable
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.http.TapHttpUtil
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.login.internal.util.CodeUtil
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.encodeToString

/**
 * Defaults give response type "code", the tapoauth redirect URI, method S256 and a fresh random
 * 128-character code verifier for each instance created without one.
 */
@Parcelize
data class LoginRequest(
    val state: String,
    val clientId: String,
    val scopes: Array<String>,
    val versionCode: String,
    val info: String,
    val regionType: Int,
    val preApproved: Boolean = false,
    val phoneVerifyToken: String? = null,
    val preferredLoginType: String? = null,
    val loginVersion: String = "1",
    val responseType: String = "code",
    val redirectUri: String = "tapoauth://authorize",
    val codeVerifier: String = TapHttpUtil.getRandomString(128),
    val codeChallengeMethod: String = "S256",
    val isAuth: Boolean = false,
) : Parcelable {

    /**
     * regionType, phoneVerifyToken, preferredLoginType and isAuth are not written to the Bundle.
     */
    fun toBundle(): Bundle {
        return Bundle().apply {
            putString(REQ_KEY_CLIENT_ID, clientId)
            putString(REQ_KEY_STATE, state)
            putStringArray(REQ_KEY_PERMISSIONS, scopes)
            putString(REQ_KEY_SDK_VERSION, versionCode)
            putString(REQ_KEY_INFO, info)
            // Extra is a JSON object whose preapproved key is 1 when preApproved is true and 0
            // otherwise; if encoding throws, null is stored under the extra key.
            val extra = try {
                TapJson.json.encodeToString(mapOf("preapproved" to if (preApproved) 1 else 0))
            } catch (e: Exception) {
                TapLogger.loge("TapJson", throwable = e)
                null
            }
            putString(REQ_KEY_EXTRA, extra)
            putString(REQ_KEY_LOGIN_VERSION, loginVersion)
            putString(REQ_KEY_RESPONSE_TYPE, responseType)
            putString(REQ_KEY_REDIRECT_URI, redirectUri)
            // The Bundle carries only the challenge computed from codeVerifier, never the verifier
            // itself.
            putString(REQ_KEY_CODE_CHALLENGE, CodeUtil.getCodeChallenge(codeVerifier))
            putString(REQ_KEY_CODE_CHALLENGE_METHOD, codeChallengeMethod)
        }
    }

    /**
     * Only state, the contents of scopes, versionCode and info are compared, so requests that
     * differ only in clientId, regionType or codeVerifier count as equal. contentEquals is used
     * because == on arrays compares references.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as LoginRequest

        if (state != other.state) return false
        if (!scopes.contentEquals(other.scopes)) return false
        if (versionCode != other.versionCode) return false
        if (info != other.info) return false

        return true
    }

    /**
     * Built from the same four fields as equals, so equal requests always hash alike.
     */
    override fun hashCode(): Int {
        var result = state.hashCode()
        result = 31 * result + scopes.contentHashCode()
        result = 31 * result + versionCode.hashCode()
        result = 31 * result + info.hashCode()
        return result
    }

    /**
     * Any reader of the Bundle built by toBundle looks up its values by these key strings.
     */
    companion object {
        // REQUEST
        internal const val REQ_KEY_CLIENT_ID = "com.taptap.sdk.request.client_id"
        internal const val REQ_KEY_STATE = "com.taptap.sdk.request.state"
        internal const val REQ_KEY_PERMISSIONS = "com.taptap.sdk.request.permissions"
        internal const val REQ_KEY_SDK_VERSION = "com.taptap.sdk.request.sdk_version"
        internal const val REQ_KEY_INFO = "com.taptap.sdk.request.info"
        internal const val REQ_KEY_EXTRA = "com.taptap.sdk.request.extra"
        internal const val REQ_KEY_LOGIN_VERSION = "com.taptap.sdk.request.login_version"
        internal const val REQ_KEY_RESPONSE_TYPE = "com.taptap.sdk.request.response_type"
        internal const val REQ_KEY_REDIRECT_URI = "com.taptap.sdk.request.redirect_uri"

        internal const val REQ_KEY_CODE_CHALLENGE = "com.taptap.sdk.request.code_challenge"
        internal const val REQ_KEY_CODE_CHALLENGE_METHOD =
            "com.taptap.sdk.request.code_challenge_method"
    }
}
