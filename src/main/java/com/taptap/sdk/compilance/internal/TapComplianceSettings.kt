/*
 * Reads and decodes the raw settings resource once, on first access to either property.
 * TapTapKit.context must already be set by TapTapSdk.init.
 */
package com.taptap.sdk.compilance.internal

import com.taptap.sdk.compilance.R
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.json.TapJson

/**
 * The settings shipped in res/raw/compliance_settings.json, read once.
 */
internal object TapComplianceSettings {
    /**
     * If reading or decoding throws, lazy stays uninitialized and the next access tries again.
     */
    private val settings: ComplianceSettings by lazy {
        val json = TapTapKit.context.resources.openRawResource(R.raw.compliance_settings)
            .bufferedReader().use { it.readText() }
        TapJson.json.decodeFromString(ComplianceSettings.serializer(), json)
    }

    val realNameConfig: RealNameConfig?
        get() = settings.realNameConfig

    val ageRangeScope: String?
        get() = settings.ageRangeScope
}
