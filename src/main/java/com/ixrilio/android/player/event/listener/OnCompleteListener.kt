package com.ixrilio.android.player.event.listener

import com.ixrilio.android.player.event.CompleteEvent

/**
 * Listener for completed playback; registered through the shared EventListener type like the other player event
 * listeners.
 */
interface OnCompleteListener : EventListener {
    /**
     * event.previousState is the state the player was in before completing.
     */
    fun onComplete(event: CompleteEvent)
}
