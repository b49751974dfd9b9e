package com.ixrilio.android.player.internal.analytics.legacy.model

import com.ixrilio.android.player.internal.analytics.AnalyticsInfo

data class LegacyEventMetadata internal constructor(
    val appId: String?,
    val sessionId: String?,
    val deviceId: String?,
    val version: String?,
    val commit: String?,
    val imaSdkVersion: String?,
    val platform: String?,
    val token: String?,
    var serverTimeOffset: Long?,
    val osVersion: String
) {
    companion object {
        /**
         * Snapshots AnalyticsInfo when called, so later changes to it need a new create().
         * Version, commit and IMA SDK version are fixed literals, not read at runtime.
         */
        fun create() = LegacyEventMetadata(
            appId = AnalyticsInfo.packageName,
            sessionId = AnalyticsInfo.sessionId,
            deviceId = AnalyticsInfo.deviceId,
            version = "2.2.1",
            commit = "f8f9ace",
            imaSdkVersion = "1.2.0",
            platform = AnalyticsInfo.platform,
            token = AnalyticsInfo.accessToken,
            serverTimeOffset = AnalyticsInfo.serverTimestamp,
            osVersion = AnalyticsInfo.osVersion
        )
    }
}
