/*
 * Builds an ad analytics event by passing the shared player fields up to AnalyticsEvent, with the
 * type fixed to "ads", and keeps the ad-specific values in private fields. Break time, remaining
 * seconds, mute state and duration must be passed, though each may be null. Error reason, VAST
 * error, VAST error type and request load time default to null, so ad events without an error can
 * leave them out.
 */
package com.ixrilio.android.player.internal.analytics.model.event

import com.ixrilio.android.player.internal.BasePlayer
import com.ixrilio.android.player.internal.analytics.model.AnalyticEvent
import com.ixrilio.android.player.internal.analytics.model.AnalyticEventMetadata
import com.ixrilio.android.player.internal.network.model.PlayerConfig

internal class AdAnalyticsEvent(
    event: String,
    player: BasePlayer<*>,
    config: PlayerConfig?,
    adType: String?,
    adBreakTime: Int?,
    adRemainingSeconds: Int?,
    adMuted: Boolean?,
    adDurationSeconds: Int?,
    adErrorReason: String? = null,
    adVastError: String? = null,
    adVastErrorType: Int? = null,
    adRequestLoadTime: Int? = null,
    metadata: AnalyticEventMetadata = AnalyticEvent.defaultMetadata()
) : AnalyticsEvent(
    event = event,
    player = player,
    ovpConfig = config,
    type = "ads",
    metadata = metadata
) {
    private val adType = adType
    private val adBreakTime = adBreakTime
    private val adRemainingSeconds = adRemainingSeconds
    private val adMuted = adMuted
    private val adDurationSeconds = adDurationSeconds
    private val adErrorReason = adErrorReason
    private val adVastError = adVastError
    private val adVastErrorType = adVastErrorType
    private val adRequestLoadTime = adRequestLoadTime
}
