package com.ixrilio.android.player.event.listener

import com.ixrilio.android.player.event.AdBreakCompleteEvent

/**
 * Listener for completed ad breaks; registered through the shared EventListener type like the other player event
 * listeners.
 */
interface OnAdBreakCompleteListener : EventListener {
    /**
     * The event holds only its creation time; content resumes after it.
     */
    fun onAdBreakComplete(event: AdBreakCompleteEvent)
}
