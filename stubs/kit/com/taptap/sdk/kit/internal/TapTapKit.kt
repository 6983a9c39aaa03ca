// Stand-in for the maker's base library (not in this project): holds the application context and
// the signed-in player's openId, and answers the "TapTapKit" service's "setOpenId".
package com.taptap.sdk.kit.internal

import android.content.Context
import com.taptap.sdk.kit.internal.service.ITapTapService

object TapTapKit : ITapTapService {
    lateinit var context: Context

    var openId: String? = null
        private set

    override val serviceName: String = "TapTapKit"

    override fun execute(context: Context, method: String, params: Map<String, Any?>): Any? {
        if (method == "setOpenId") {
            openId = params["openId"] as? String
        }
        return null
    }
}
