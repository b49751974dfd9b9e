package com.ixrilio.android.player.internal.network.model.analytics

import com.ixrilio.android.player.internal.analytics.legacy.model.LegacyAnalyticsEvent

/**
 * Represents a request to send a legacy analytics event.
 */
data class LegacyAnalyticsRequest(
    private val event: LegacyAnalyticsEvent
)
