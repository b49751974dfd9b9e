package com.ixrilio.android.player.event.listener

import com.ixrilio.android.player.event.MuteEvent

/**
 * Listener for mute changes; registered through the shared EventListener type like the other player event
 * listeners.
 */
interface OnMuteListener : EventListener {
    /**
     * event.isMuted is true when muted and false when unmuted.
     */
    fun onMute(event: MuteEvent)
}
