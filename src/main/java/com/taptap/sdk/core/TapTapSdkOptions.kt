/*
 * Holds SDK settings as a serializable data class, where @JvmOverloads lets Java callers skip any
 * trailing parameters that have defaults.
 */
package com.taptap.sdk.core

import kotlinx.serialization.Serializable
import org.json.JSONObject

@Serializable
data class TapTapSdkOptions @JvmOverloads constructor(
    var clientId: String,
    var clientToken: String,
    var region: Int,
    var channel: String? = null,
    var gameVersion: String? = null,
    val autoIAPEventEnabled: Boolean = false,
    val overrideBuiltInParameters: Boolean = false,
    @Serializable(JSONObjectSerializer::class)
    val properties: JSONObject? = null,
    val oaidCert: String? = null,
    val enableLog: Boolean = false,
    var preferredLanguage: TapTapLanguage = TapTapLanguage.AUTO,
) : TapTapSdkBaseOptions {
    /**
     * Declared in the body rather than the constructor, so it is left out of equals, hashCode,
     * copy and toString.
     */
    override val moduleName: String = "TapTapCore"
}
