// Stand-in for the maker's base library (not in this project): random strings drawn from the
// unreserved characters that RFC 7636 allows in a code verifier.
package com.taptap.sdk.kit.internal.http

import java.security.SecureRandom

object TapHttpUtil {
    private const val UNRESERVED =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~"
    private val random = SecureRandom()

    fun getRandomString(length: Int): String =
        String(CharArray(length) { UNRESERVED[random.nextInt(UNRESERVED.length)] })
}
