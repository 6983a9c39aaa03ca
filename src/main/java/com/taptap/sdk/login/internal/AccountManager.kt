/*
 * Keeps the signed-in TapTap account in memory and mirrors it into one key-value store. Assigning
 * account serializes it to JSON under the account key and passes its openId, or null, to the
 * TapTapKit service. init restores the account from that key or, when the key is absent, builds it
 * from the two legacy token and profile entries. clearCache deletes all three keys and then
 * assigns null.
 */
package com.taptap.sdk.login.internal

import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.service.TapTapServices
import com.taptap.sdk.kit.internal.utils.KVUtil
import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.internal.legacy.MigrationHelper
import kotlinx.serialization.encodeToString

internal object AccountManager {
    private const val SP_NAME = "taptap_sharepreference"
    private const val SP_ACCOUNT_KEY = "taptap_account"

    private const val SP_MIGRATION_TOKEN_KEY = "token_data"
    private const val SP_MIGRATION_PROFILE_KEY = "profile"

    /**
     * 当前账号信息。
     * 设置非空账号时会持久化到本地，并同步 openId
     */
    var account: TapTapAccount? = null
        set(value) {
            field = value
            // Only non-null values are written, so assigning null leaves the stored JSON in place;
            // the disk copy is removed only by clearCache's remove calls.
            if (value != null) {
                val accountJson = try {
                    TapJson.json.encodeToString(value)
                } catch (e: Exception) {
                    TapLogger.loge("TapJson", throwable = e)
                    null
                }
                KVUtil.putString(
                    key = SP_ACCOUNT_KEY,
                    value = accountJson,
                    name = SP_NAME,
                )
            }

            // Runs on every assignment, including null, so the kit's openId follows logins,
            // restores and logouts.
            TapTapServices.find("TapTapKit")
                ?.execute(TapTapKit.context, "setOpenId", mapOf("openId" to value?.openId))
        }

    /**
     * 初始化
     */
    fun init() {
        val accountJson = KVUtil.getString(SP_ACCOUNT_KEY, name = SP_NAME)
        // The run branch is reached only when the account key is missing, because when the key
        // exists the let block yields Unit. An empty or undecodable stored value therefore assigns
        // null and skips legacy migration.
        accountJson?.let {
            account = if (it.isNotEmpty()) {
                try {
                    TapJson.json.decodeFromString<TapTapAccount>(it)
                } catch (e: Exception) {
                    TapLogger.loge("TapJson", throwable = e)
                    null
                }
            } else null
        } ?: run {
            val tokenJson =
                KVUtil.getString(key = SP_MIGRATION_TOKEN_KEY, name = SP_NAME)
            val profileJson =
                KVUtil.getString(key = SP_MIGRATION_PROFILE_KEY, name = SP_NAME)
            // Migration needs both legacy entries. A non-null result goes through the setter,
            // which writes it under the new key, so the next init reads that key and migrates no
            // more.
            if (tokenJson != null && profileJson != null) {
                val migrationAccount =
                    MigrationHelper.migrate(tokenJson, profileJson)
                if (migrationAccount != null) {
                    account = migrationAccount
                }
            }
        }
    }

    /**
     * 清空缓存的账号信息
     */
    fun clearCache() {
        KVUtil.remove(key = SP_ACCOUNT_KEY, name = SP_NAME)
        KVUtil.remove(key = SP_MIGRATION_TOKEN_KEY, name = SP_NAME)
        KVUtil.remove(key = SP_MIGRATION_PROFILE_KEY, name = SP_NAME)

        account = null
    }
}
