// Stand-in for the player at the sign-in page, which a WebView would show: follows the link of the
// chosen user (or "deny") on the page and returns where the page redirects.
package com.taptap.sdk.stub

import java.net.HttpURLConnection
import java.net.URL

object SignInBrowser {
    fun choose(pageUrl: String, linkId: String): String {
        val page = URL(pageUrl).readText()
        val href = Regex("id=\"$linkId\" href=\"([^\"]+)\"").find(page)!!.groupValues[1]
        val connection = URL(URL(pageUrl), href).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        try {
            check(connection.responseCode == 302) { "no redirect: ${connection.responseCode}" }
            return connection.getHeaderField("Location")
        } finally {
            connection.disconnect()
        }
    }
}
