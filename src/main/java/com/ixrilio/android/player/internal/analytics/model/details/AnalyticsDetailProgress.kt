package com.ixrilio.android.player.internal.analytics.model.details

/**
 * Wraps one progress duration.
 */
internal data class AnalyticsDetailProgress(
    val duration: Long
) : AnalyticsDetail
