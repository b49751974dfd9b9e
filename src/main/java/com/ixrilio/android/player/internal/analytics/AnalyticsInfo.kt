/*
 * Process-wide holder of the values attached to analytics: version constants, a session id
 * generated once when the object loads, and fields that init fills from the Context. init must run
 * before the nullable fields are read. It fills them only once, and the first call also starts a
 * coroutine that sets serverTimestamp later, so that field can still be null just after init
 * returns.
 */
package com.ixrilio.android.player.internal.analytics

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import com.ixrilio.android.player.internal.accessToken.AccessTokenValidator
import com.ixrilio.android.player.internal.network.ConfigService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.UUID

internal object AnalyticsInfo {

    private var initialized = false

    const val SDK_VERSION: String = "2.2.1"
    const val BUILD_HASH: String = "f8f9ace"
    const val PROTOCOL_VERSION: String = "1.2.0"

    val sessionId: String = UUID.randomUUID().toString()
    val osVersion: String = Build.VERSION.SDK_INT.toString()

    var platform: String? = null
        private set
    var packageName: String? = null
        private set
    var accessToken: String? = null
        private set
    var deviceId: String? = null
        private set
    var serverTimestamp: Long? = null
        private set

    fun init(context: Context, externalScope: CoroutineScope) {
        // Once initialized, later calls return without re-reading anything or fetching the server
        // time again.
        if (initialized) return

        packageName = context.packageName
        // Stores only the key id, not the full token. If reading or parsing throws, the exception
        // escapes before initialized is set, so a later call tries again.
        accessToken = AccessTokenValidator.AccessTokenReader.extractKeyId(
            AccessTokenValidator.AccessTokenReader.readTokenFromManifest(context)
        )
        deviceId = DeviceIdProvider.getDeviceId(context)
        platform = detectPlatform(context)

        externalScope.launch {
            serverTimestamp = ConfigService.fetchServerTime()
        }
        // The flag is set right after the launch, not when the server time arrives.
        initialized = true
    }

    private fun detectPlatform(context: Context): String {
        return if (isTelevision(context)) {
            "androidTv"
        } else {
            "android"
        }
    }

    private fun isTelevision(context: Context): Boolean {
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        // Only the television UI mode reports "androidTv"; every other mode, including car or
        // watch, reports "android".
        return (uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION)
    }
}
