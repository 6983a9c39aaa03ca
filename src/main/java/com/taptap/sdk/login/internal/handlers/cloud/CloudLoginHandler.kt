/*
 * Detects a cloud environment from a global setting and routes login to that environment's app.
 * canHandle parses the setting into config. The fragment then targets config's package with the
 * client login intent.
 */
package com.taptap.sdk.login.internal.handlers.cloud

import android.app.Activity
import android.app.Fragment
import android.content.Intent
import android.provider.Settings
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.login.internal.bean.LoginRequest
import com.taptap.sdk.login.internal.handlers.LoginHandler
import com.taptap.sdk.login.internal.handlers.client.ClientLoginFragment
import com.taptap.sdk.login.internal.handlers.client.ClientLoginHandler

/**
 * Login inside a cloud environment, which publishes its CloudConfig as JSON in the global setting
 * CLOUD_CONFIG_KEY; its package's login activity takes the request.
 */
internal class CloudLoginHandler : LoginHandler {
    /**
     * Shared between canHandle and fragment, so it holds whatever the last canHandle call parsed.
     */
    private var config: CloudConfig? = null

    override fun canHandle(activity: Activity, request: LoginRequest): Boolean {
        // Without the setting, this is not a cloud environment.
        val json = Settings.Global.getString(activity.contentResolver, CLOUD_CONFIG_KEY)
            ?: return false
        // Malformed JSON is logged and leaves config null, which makes canHandle return false.
        config = try {
            TapJson.json.decodeFromString(CloudConfig.serializer(), json)
        } catch (e: Exception) {
            TapLogger.loge("TapJson", throwable = e)
            null
        }
        // Accepts only when the request's loginVersion is listed in cgpn.supportedVersion; a null
        // anywhere on that path gives false.
        return config?.cgpn?.supportedVersion?.contains(request.loginVersion) == true
    }

    override val fragment: Fragment
        get() = ClientLoginFragment().apply {
            // setPackage sends the intent only to the environment's package; a null packageName
            // leaves it unrestricted.
            loginIntent = Intent(ClientLoginHandler.ACTION_LOGIN).setPackage(config?.packageName)
        }

    companion object {
        const val CLOUD_CONFIG_KEY = "taptap_cloud_config"
    }
}
