package com.taptap.sdk.login.internal.bean

import com.taptap.sdk.login.AccessToken

/**
 * What a login page or app answers; id echoes the request's state.
 */
internal data class LoginResponse(
    val id: String?,
    val cancel: Boolean = false,
    val errorMessage: String? = null,
    var code: String? = null,
    var token: AccessToken? = null,
)
