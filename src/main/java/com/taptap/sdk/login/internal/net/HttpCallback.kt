/*
 * Has two outcomes; NetworkClient calls one of them, once, on the main thread.
 */
package com.taptap.sdk.login.internal.net

import com.taptap.sdk.kit.internal.exception.TapTapException

internal interface HttpCallback<T> {
    fun onSuccess(data: T)

    fun onFail(exception: TapTapException)
}
