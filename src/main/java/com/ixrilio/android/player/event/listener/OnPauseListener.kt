package com.ixrilio.android.player.event.listener

import com.ixrilio.android.player.event.PauseEvent

/**
 * Listener for pauses; registered through the shared EventListener type like the other player event
 * listeners.
 */
interface OnPauseListener : EventListener {
    /**
     * event.previousState is the state held before the player paused.
     */
    fun onPause(event: PauseEvent)
}
