/*
 * Lets other modules reach compliance data by service name and method string.
 */
package com.taptap.sdk.compilance.internal

import android.content.Context
import com.taptap.sdk.kit.internal.service.ITapTapService

/**
 * The compliance module's service, found by TapTapServices under "TapTapCompliance".
 */
internal class TapTapComplianceService : ITapTapService {
    override val serviceName: String = "TapTapCompliance"

    /**
     * Only "getAgeRangeScope" gets an answer, and it may be null; any other method name returns
     * null.
     */
    override fun execute(context: Context, method: String, params: Map<String, Any?>): Any? =
        when (method) {
            "getAgeRangeScope" -> TapComplianceSettings.ageRangeScope
            else -> null
        }
}
