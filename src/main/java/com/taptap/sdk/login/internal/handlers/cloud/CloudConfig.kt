/*
 * Maps a JSON config object with package_name, sdk_info and a nested CGPN object into Kotlin
 * values through kotlinx.serialization.
 */
package com.taptap.sdk.login.internal.handlers.cloud

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CloudConfig(
    @SerialName("package_name")
    val packageName: String,

    @SerialName("sdk_info")
    val sdkInfo: String,

    @SerialName("CGPN")
    val cgpn: CGPNData
) {
    /**
     * The CGPN object's "login" key decodes into an array of version strings named
     * supportedVersion.
     */
    @Serializable
    data class CGPNData(
        @SerialName("login")
        val supportedVersion: Array<String>
    )
}
