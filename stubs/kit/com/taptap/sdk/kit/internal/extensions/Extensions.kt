// Stand-in for the maker's base library (not in this project): session ids and view visibility.
package com.taptap.sdk.kit.internal.extensions

import android.view.View
import java.util.UUID

fun generateSessionId(): String = UUID.randomUUID().toString()

fun View?.visible() {
    this?.visibility = View.VISIBLE
}

fun View?.gone() {
    this?.visibility = View.GONE
}
