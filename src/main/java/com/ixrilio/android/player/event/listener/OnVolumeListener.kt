package com.ixrilio.android.player.event.listener

import com.ixrilio.android.player.event.VolumeEvent

/**
 * Listener for volume changes; registered through the shared EventListener type like the other player event
 * listeners.
 */
interface OnVolumeListener : EventListener {
    /**
     * event.volume is the new volume, given as a Float.
     */
    fun onVolume(event: VolumeEvent)
}
