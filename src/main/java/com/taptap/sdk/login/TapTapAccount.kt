package com.taptap.sdk.login

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The signed-in player: the token and the profile it was fetched with.
 */
@Serializable
data class TapTapAccount(
    @SerialName("access_token")
    val accessToken: AccessToken,
    @SerialName("open_id")
    val openId: String,
    @SerialName("union_id")
    val unionId: String? = null,
    @SerialName("name")
    val name: String? = null,
    @SerialName("avatar")
    val avatar: String? = null,
)
