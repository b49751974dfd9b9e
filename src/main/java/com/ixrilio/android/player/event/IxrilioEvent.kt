package com.ixrilio.android.player.event

/**
 * Base of every player event.
 *
 * @param timestamp The time the event was created, in milliseconds since the epoch.
 */
abstract class IxrilioEvent(val timestamp: Long)
