/*
 * Base type for analytics events. Each instance copies identifying fields from an
 * AnalyticEventMetadata and records the player position and the wall-clock time when it is built.
 * Subclasses supply the event name and type. defaultMetadata() builds that metadata from
 * AnalyticsInfo's values at the moment it is called.
 */
package com.ixrilio.android.player.internal.analytics.model

import com.ixrilio.android.player.internal.BasePlayer
import com.ixrilio.android.player.internal.analytics.AnalyticsInfo
import com.ixrilio.android.player.internal.analytics.model.details.AnalyticsDetail

abstract class AnalyticEvent(
    metadata: AnalyticEventMetadata,
    player: BasePlayer<*>
) {
    /**
     * The constructor leaves this null, and module code sets it later.
     */
    internal var detail: AnalyticsDetail? = null
    private val appId = metadata.appId
    private val sessionId = metadata.sessionId
    private val deviceId = metadata.deviceId
    private val version = metadata.version
    private val commit = metadata.commit
    private val imaSdkVersion = metadata.imaSdkVersion
    private val platform = metadata.platform
    private val token = metadata.token
    /**
     * This is read once during construction, so it holds the playback position when the event was
     * built, not when it is sent.
     */
    private val currentTime = player.getCurrentPosition()
    private val clientTime = System.currentTimeMillis()
    /**
     * The offset is subtracted from the clock in milliseconds, so 1,000,500 minus 500 gives
     * 1,000,000. It stays null without an offset, and it reads the clock again after clientTime.
     */
    private val adjustedTime = metadata.serverTimeOffset?.let { System.currentTimeMillis() - it }
    private val osVersion = metadata.osVersion

    abstract val eventName: String
    abstract val eventType: String

    companion object {
        fun defaultMetadata() = AnalyticEventMetadata(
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
