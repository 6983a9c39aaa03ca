// Stand-in for the maker's base library (not in this project): an id made once per install and
// kept in preferences.
package com.taptap.sdk.kit.internal.identifier

import com.taptap.sdk.kit.internal.utils.KVUtil
import java.util.UUID

object TapIdentifierUtil {
    private const val SP_NAME = "tapsdk_identifier"
    private const val KEY_INSTALL_UUID = "install_uuid"

    fun getInstallUUID(): String =
        KVUtil.getString(KEY_INSTALL_UUID, name = SP_NAME)
            ?: UUID.randomUUID().toString().also {
                KVUtil.putString(KEY_INSTALL_UUID, it, name = SP_NAME)
            }
}
