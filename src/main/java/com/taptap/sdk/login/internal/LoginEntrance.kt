/*
 * Names the three routes a login can run through.
 */
package com.taptap.sdk.login.internal

/**
 * Where the current login runs: a cloud environment, the installed client app or the web page.
 */
internal enum class LoginEntrance {
    CLOUD,
    CLIENT,
    WEB,
}
