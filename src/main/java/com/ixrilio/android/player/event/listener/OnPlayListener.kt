package com.ixrilio.android.player.event.listener

import com.ixrilio.android.player.event.PlayEvent

/**
 * Listener for playback starts; registered through the shared EventListener type like the other player event
 * listeners.
 */
interface OnPlayListener : EventListener {
    /**
     * event.previousState is the state held before playback started.
     */
    fun onPlay(event: PlayEvent)
}
