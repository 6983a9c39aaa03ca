// Stand-in for the maker's log module (not in this project), which would send each report to its
// log service: this one writes each report to the Android log.
package com.taptap.sdk.kit.internal.openlog

import android.util.Log

class AndroidLogOpenlog : ITapOpenlog {
    override fun reportBusinessLog(action: String, params: Map<String, String>) {
        Log.i("TapOpenlog", "$action $params")
    }
}
