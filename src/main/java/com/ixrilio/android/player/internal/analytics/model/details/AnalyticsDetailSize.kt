package com.ixrilio.android.player.internal.analytics.model.details

/**
 * Carries a height and width pair as floats.
 */
internal data class AnalyticsDetailSize(
    val height: Float,
    val width: Float
) : AnalyticsDetail
