/*
 * Volume detail payload pairing a float level with a muted flag.
 */
package com.ixrilio.android.player.internal.analytics.model.details

internal data class AnalyticsDetailVolume(
    val volume: Float,
    val muted: Boolean
) : AnalyticsDetail
