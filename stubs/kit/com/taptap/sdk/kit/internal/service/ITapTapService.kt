// Stand-in for the maker's base library (not in this project): a module's service, called by
// name through TapTapServices.
package com.taptap.sdk.kit.internal.service

import android.content.Context

interface ITapTapService {
    val serviceName: String

    fun execute(context: Context, method: String, params: Map<String, Any?>): Any?
}
