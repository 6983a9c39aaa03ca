// Stand-in for the maker's base library (not in this project): the log module's entry point,
// found with ServiceLoader.
package com.taptap.sdk.kit.internal.openlog

interface ITapOpenlog {
    fun reportBusinessLog(action: String, params: Map<String, String>)
}
