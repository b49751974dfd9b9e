package com.ixrilio.android.player.event

/**
 * Indicates that the duration of the playing media has changed.
 *
 * @param duration The duration.
 */
class DurationChangeEvent(val duration: Long) : IxrilioEvent(System.currentTimeMillis())
