// Stand-in for the maker's base library (not in this project): string values kept in the shared
// preferences file of the given name.
package com.taptap.sdk.kit.internal.utils

import android.content.Context
import android.content.SharedPreferences
import com.taptap.sdk.kit.internal.TapTapKit

object KVUtil {
    private fun prefs(name: String): SharedPreferences =
        TapTapKit.context.getSharedPreferences(name, Context.MODE_PRIVATE)

    fun getString(key: String, name: String): String? = prefs(name).getString(key, null)

    fun putString(key: String, value: String?, name: String) {
        prefs(name).edit().putString(key, value).apply()
    }

    fun remove(key: String, name: String) {
        prefs(name).edit().remove(key).apply()
    }
}
