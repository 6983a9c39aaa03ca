/*
 * Holds the status string the identity service returns, plus the three values TapAuthorizationApi
 * compares it against.
 */
package com.taptap.sdk.compilance.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The player's identity verification as the identity service answers it.
 */
@Serializable
data class IdentityVerifyState(
    @SerialName("status")
    val status: String,
) {
    /**
     * Plain strings, not an enum, so an unknown status still decodes.
     */
    companion object {
        const val VERIFIED = "verified"
        const val UNDER_REVIEW = "under_review"
        const val UNVERIFIED = "unverified"
    }
}
