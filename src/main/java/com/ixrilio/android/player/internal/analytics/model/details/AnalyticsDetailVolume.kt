package com.ixrilio.android.player.internal.analytics.model.details

/**
 * Pairs a volume level with a separate muted flag, so muting does not have to zero the volume.
 */
internal data class AnalyticsDetailVolume(
    private val volume: Float,
    private val muted: Boolean
) : AnalyticsDetail {

    fun getVolumeValue() = this.volume
    fun getMutedValue() = this.muted
}
