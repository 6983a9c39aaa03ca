/*
 * The profile endpoint's answer, kept separate from the token until the two are joined.
 */
package com.taptap.sdk.login.internal.net

import com.taptap.sdk.login.AccessToken
import com.taptap.sdk.login.TapTapAccount
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The player's profile as the profile endpoint answers it.
 */
@Serializable
internal data class Profile(
    @SerialName("open_id")
    val openId: String,
    @SerialName("union_id")
    val unionId: String? = null,
    @SerialName("name")
    val name: String? = null,
    @SerialName("avatar")
    val avatar: String? = null,
) {
    /**
     * Used by fetchProfile and MigrationHelper to attach the token to the profile fields.
     */
    fun toAccount(token: AccessToken) = TapTapAccount(token, openId, unionId, name, avatar)
}
