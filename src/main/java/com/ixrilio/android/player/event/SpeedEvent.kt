package com.ixrilio.android.player.event

/**
 * Indicates that the playback speed changed.
 */
class SpeedEvent(val speed: Float) : IxrilioEvent(System.currentTimeMillis())
