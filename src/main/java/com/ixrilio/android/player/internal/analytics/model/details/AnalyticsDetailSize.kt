package com.ixrilio.android.player.internal.analytics.model.details

/**
 * Carries a height and width pair as floats, read through the two getters.
 */
internal data class AnalyticsDetailSize(
    private val height: Float,
    private val width: Float
) : AnalyticsDetail {

    fun getHeightValue() = this.height
    fun getWidthValue() = this.width
}
