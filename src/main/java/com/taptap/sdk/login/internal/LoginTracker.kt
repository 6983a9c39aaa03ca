/*
 * Reports login lifecycle events (init, start, cancel, success, fail) to a business-log service
 * and also writes each report to the local log. Each track method builds a string map with
 * func_name and session_id plus any extra fields, encodes that map as JSON, and sends it under a
 * single "args" key through reportBizLog. When no ITapOpenlog implementation is found, events only
 * reach the local log.
 */
package com.taptap.sdk.login.internal

import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.openlog.ITapOpenlog
import kotlinx.serialization.encodeToString
import java.util.ServiceLoader

internal object LoginTracker {
    private const val TAG = "TapLoginLog"


    /**
     * Resolved once, on first use, to the first implementation found through this object's class
     * loader, or to null if there is none.
     */
    private val loggerHelper: ITapOpenlog? by lazy {
        ServiceLoader.load(ITapOpenlog::class.java, this::class.java.classLoader).firstOrNull()
    }

    private fun reportBizLog(action: String, paramMap: Map<String, String> = emptyMap()) {
        TapLogger.logi(TAG, "reportBizLog: action=$action, params=$paramMap")
        // A null helper makes this a no-op after the local log line, so tracking never fails when
        // no reporter is present.
        loggerHelper?.reportBusinessLog(action, paramMap)
    }
    internal fun trackInit() {
        reportBizLog("init")
    }

    internal fun trackStart(funcName: String, sessionId: String) {
        val paramMap = mutableMapOf<String, String>()
        paramMap["func_name"] = funcName
        paramMap["session_id"] = sessionId
        val args = try {
            TapJson.json.encodeToString(paramMap)
        } catch (e: Exception) {
            TapLogger.loge("TapJson", throwable = e)
            null
        }
        // If encoding throws, the fixed fallback text is sent in place of the JSON, so the event
        // is still reported.
        reportBizLog("start", mapOf("args" to (args ?: "json convert error")))
    }

    internal fun trackCancel(
        funcName: String,
        sessionId: String,
        params: Map<String, String> = emptyMap()
    ) {
        val paramMap = mutableMapOf<String, String>()
        paramMap["func_name"] = funcName
        paramMap["session_id"] = sessionId
        // Caller params go in after func_name and session_id, so a params entry with either key
        // replaces the value set above.
        paramMap.putAll(params)
        val args = try {
            TapJson.json.encodeToString(paramMap)
        } catch (e: Exception) {
            TapLogger.loge("TapJson", throwable = e)
            null
        }
        reportBizLog("cancel", mapOf("args" to (args ?: "json convert error")))

    }

    internal fun trackSuccess(
        funcName: String,
        sessionId: String,
        params: Map<String, String> = emptyMap()
    ) {
        val paramMap = mutableMapOf<String, String>()
        paramMap["func_name"] = funcName
        paramMap["session_id"] = sessionId
        paramMap.putAll(params)
        val args = try {
            TapJson.json.encodeToString(paramMap)
        } catch (e: Exception) {
            TapLogger.loge("TapJson", throwable = e)
            null
        }
        reportBizLog("success", mapOf("args" to (args ?: "json convert error")))
    }

    internal fun trackFail(
        funcName: String,
        sessionId: String,
        params: Map<String, String> = emptyMap(),
        errorCode: Int? = null,
        errorMessage: String? = null
    ) {
        val paramMap = mutableMapOf<String, String>()
        paramMap["func_name"] = funcName
        paramMap["session_id"] = sessionId
        paramMap.putAll(params)
        // Error fields are written last and override same-named params; each is left out when
        // null, e.g. errorCode 401 is stored as the string "401" under error_code.
        errorCode?.let { paramMap["error_code"] = it.toString() }
        errorMessage?.let { paramMap["error_msg"] = it }
        val args = try {
            TapJson.json.encodeToString(paramMap)
        } catch (e: Exception) {
            TapLogger.loge("TapJson", throwable = e)
            null
        }
        reportBizLog("fail", mapOf("args" to (args ?: "json convert error")))
    }
}
