/*
 * Enumerates the page languages; it serializes by constant name.
 */
package com.taptap.sdk.core

import kotlinx.serialization.Serializable

/**
 * The language the SDK's pages use; AUTO follows the device.
 */
@Serializable
enum class TapTapLanguage {
    AUTO,
    ZH_HANS,
    EN,
    ZH_HANT,
    JA,
    KO,
}
