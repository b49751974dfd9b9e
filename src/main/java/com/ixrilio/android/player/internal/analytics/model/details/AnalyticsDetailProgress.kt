package com.ixrilio.android.player.internal.analytics.model.details

/**
 * Wraps one progress duration; the value is read only through getDurationValue.
 */
internal data class AnalyticsDetailProgress(
    private val duration: Long
) : AnalyticsDetail {

    fun getDurationValue() = this.duration
}
