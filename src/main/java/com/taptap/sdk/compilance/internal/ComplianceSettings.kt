/*
 * Mirrors the settings JSON as nested classes along the path real_name_config, real_name_text,
 * tap_auth. Every field is nullable and has a null default. As a result, a missing key decodes to
 * null rather than failing, and readers must handle null at each level.
 */
package com.taptap.sdk.compilance.internal

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The compliance settings file, res/raw/compliance_settings.json. */
@Serializable
internal data class ComplianceSettings(
    @SerialName("age_range_scope")
    val ageRangeScope: String? = null,
    @SerialName("real_name_config")
    val realNameConfig: RealNameConfig? = null,
)

/**
 * Only wraps real_name_text; it adds nothing of its own.
 */
@Serializable
internal data class RealNameConfig(
    @SerialName("real_name_text")
    val realNameText: RealNameText? = null,
)

@Serializable
internal data class RealNameText(
    @SerialName("tap_auth")
    val tapAuth: AuthPrompt? = null,
)

/** The authorization dialog's texts; description is HTML. */
@Serializable
internal data class AuthPrompt(
    @SerialName("title")
    val title: String? = null,
    @SerialName("description")
    val description: String? = null,
    @SerialName("positive_button_text")
    val positiveButtonText: String? = null,
    @SerialName("negative_button_text")
    val negativeButtonText: String? = null,
)
