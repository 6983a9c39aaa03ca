/*
 * Checks SDK start-up. init must restore an account stored as JSON, set the kit's context and
 * openId, and report init only once even if called twice. Other tests cover a stored account that
 * does not decode, calls made before init, and the JSON round trip of TapTapSdkOptions. These
 * tests have no server rule, so they seed preferences first and then call restartSdk themselves,
 * because the stored account is read during init.
 */
package com.taptap.sdk.core

import com.taptap.sdk.CLIENT_ID
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.login.TapTapLogin
import com.taptap.sdk.prefs
import com.taptap.sdk.restartSdk
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun initRestoresTheStoredAccount() {
        // commit writes synchronously, so the init inside restartSdk already sees the entry.
        prefs().edit().putString(
            "taptap_account",
            """{"access_token":{"access_token":"stored-token"},"open_id":"open-stored","name":"Stored"}""",
        ).commit()
        restartSdk()
        assertEquals(RuntimeEnvironment.getApplication(), TapTapKit.context)
        assertEquals("open-stored", TapTapLogin.getCurrentTapAccount()!!.openId)
        assertEquals("open-stored", TapTapKit.openId)
        // The init is reported once; an ignored second init reports nothing.
        val initReports = { ShadowLog.getLogsForTag("TapOpenlog").count { it.msg.startsWith("init ") } }
        assertEquals(1, initReports())
        TapTapSdk.init(RuntimeEnvironment.getApplication(), TapTapSdkOptions(CLIENT_ID, "client-token", 0))
        assertEquals(1, initReports())
    }

    @Test
    fun aStoredAccountThatDoesNotDecodeLeavesNoAccount() {
        // Valid legacy keys sit next to a broken account entry. The result shows they are not used
        // in its place when the account entry is present but does not decode.
        prefs().edit().putString("taptap_account", "{broken")
            .putString("token_data", """{"access_token":"t"}""").putString("profile", """{"open_id":"o"}""")
            .commit()
        restartSdk()
        assertNull(TapTapLogin.getCurrentTapAccount())
    }

    @Test
    fun nothingWorksBeforeInit() {
        // Only the flag is reset here, without running init again, so the SDK is left as if never
        // initialised.
        val field = com.taptap.sdk.login.internal.LoginManager::class.java.getDeclaredField("isInitialized")
        field.isAccessible = true
        field.set(com.taptap.sdk.login.internal.LoginManager, false)
        // Only the fact that some exception is thrown is checked, not its type.
        assertThrows(Exception::class.java) { TapTapLogin.getCurrentTapAccount() }
    }

    @Test
    fun optionsEncodeToJsonAndBack() {
        val options = TapTapSdkOptions(
            CLIENT_ID, "client-token", 1, "store", "1.2.0",
            autoIAPEventEnabled = true, overrideBuiltInParameters = true,
            properties = JSONObject().put("level", 3).put("vip", true),
            oaidCert = "cert", enableLog = true, preferredLanguage = TapTapLanguage.JA,
        )
        val json = TapJson.json.encodeToString(TapTapSdkOptions.serializer(), options)
        assertEquals("{\"level\":3,\"vip\":true}", JSONObject(json).getString("properties"))
        val decoded = TapJson.json.decodeFromString(TapTapSdkOptions.serializer(), json)
        // JSONObject has no equals of its own: compare it by its text, the rest as data.
        assertEquals(options.properties.toString(), decoded.properties.toString())
        assertEquals(options.copy(properties = null), decoded.copy(properties = null))
        // moduleName is not passed to the constructor here, yet it decodes to this fixed value.
        assertEquals("TapTapCore", decoded.moduleName)
    }
}
