package com.ixrilio.android.player.event

/**
 * Indicates that the volume changed.
 */
class VolumeEvent(val volume: Float) : IxrilioEvent(System.currentTimeMillis())
