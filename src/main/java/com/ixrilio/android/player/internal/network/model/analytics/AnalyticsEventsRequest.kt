package com.ixrilio.android.player.internal.network.model.analytics

import com.ixrilio.android.player.internal.analytics.model.AnalyticEvent

/**
 * Represents a request to send analytics events.
 */
data class AnalyticsEventsRequest(
    private val events: List<AnalyticEvent>
)
