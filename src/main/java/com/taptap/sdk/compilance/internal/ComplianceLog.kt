/*
 * Sends an info message to TapLogger under the tag TapCompliance.
 */
package com.taptap.sdk.compilance.internal

import com.taptap.sdk.kit.internal.TapLogger

internal fun logInfo(msg: String) {
    TapLogger.logi("TapCompliance", msg)
}
