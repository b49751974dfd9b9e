/*
 * Holds a snapshot of the identifying and timing values sent with legacy analytics events, and the
 * companion's create() fills it from AnalyticsInfo. Every field except osVersion may be null, and
 * only serverTimeOffset can be reassigned after construction.
 */
package com.ixrilio.android.player.internal.analytics.legacy.model

import com.ixrilio.android.player.internal.analytics.AnalyticsInfo

/**
 * The constructor is internal, so code outside the module gets instances through create().
 * Equality and hashCode include the mutable serverTimeOffset, so changing it changes both.
 */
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
         * Version, commit and IMA SDK version are AnalyticsInfo's constants.
         */
        fun create() = LegacyEventMetadata(
            appId = AnalyticsInfo.packageName,
            sessionId = AnalyticsInfo.sessionId,
            deviceId = AnalyticsInfo.deviceId,
            version = AnalyticsInfo.SDK_VERSION,
            commit = AnalyticsInfo.BUILD_HASH,
            imaSdkVersion = AnalyticsInfo.PROTOCOL_VERSION,
            platform = AnalyticsInfo.platform,
            token = AnalyticsInfo.accessToken,
            serverTimeOffset = AnalyticsInfo.serverTimestamp,
            osVersion = AnalyticsInfo.osVersion
        )
    }
}
