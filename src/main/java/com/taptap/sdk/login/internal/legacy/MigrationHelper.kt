/*
 * Turns a token JSON and a profile JSON into one TapTapAccount.
 */
package com.taptap.sdk.login.internal.legacy

import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.login.AccessToken
import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.internal.net.Profile

internal object MigrationHelper {
    /**
     * Joins the token and profile that older versions kept apart; null when either does not
     * decode.
     */
    fun migrate(tokenJson: String, profileJson: String): TapTapAccount? = try {
        val token = TapJson.json.decodeFromString(AccessToken.serializer(), tokenJson)
        // If either decode throws, the exception is logged and null is returned; no partial
        // account is produced.
        TapJson.json.decodeFromString(Profile.serializer(), profileJson).toAccount(token)
    } catch (e: Exception) {
        TapLogger.loge("TapJson", throwable = e)
        null
    }
}
