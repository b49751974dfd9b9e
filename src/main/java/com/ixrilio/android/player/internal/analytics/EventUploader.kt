/*
 * Thin wrapper that sends a batch of analytic events through ConfigService and returns its Boolean
 * result unchanged.
 */
package com.ixrilio.android.player.internal.analytics

import com.ixrilio.android.player.internal.analytics.model.AnalyticEvent
import com.ixrilio.android.player.internal.network.ConfigService

internal class EventUploader {
    suspend fun upload(events: List<AnalyticEvent>): Boolean {
        return ConfigService.uploadEvents(events)
    }
}
