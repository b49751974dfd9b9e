package com.ixrilio.android.player.internal.analytics.legacy

import com.ixrilio.android.player.internal.analytics.legacy.model.LegacyAnalyticsEvent
import com.ixrilio.android.player.internal.network.ConfigService

/**
 * Transport for legacy analytics events.
 */
class LegacyEventSender {

    /**
     * Attempt to send the event. Returns true on success, false to request retry.
     */
    suspend fun send(event: LegacyAnalyticsEvent): Boolean {
        // Returns ConfigService's result unchanged, so its true/false decides whether
        // sendWithRetry stops or tries again.
        return ConfigService.send(event)
    }
}
