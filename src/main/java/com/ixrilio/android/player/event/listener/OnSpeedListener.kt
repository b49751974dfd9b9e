package com.ixrilio.android.player.event.listener

import com.ixrilio.android.player.event.SpeedEvent

/**
 * Listener for speed changes; registered through the shared EventListener type like the other player event
 * listeners.
 */
interface OnSpeedListener : EventListener {
    /**
     * event.speed is the new playback speed, given as a Float.
     */
    fun onSpeed(event: SpeedEvent)
}
