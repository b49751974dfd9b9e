package com.ixrilio.android.player.event.listener

import com.ixrilio.android.player.event.AdBreakStartEvent

/**
 * Listener for started ad breaks; registered through the shared EventListener type like the other player event
 * listeners.
 */
interface OnAdBreakStartListener : EventListener {
    /**
     * The event holds only its creation time, in epoch milliseconds.
     */
    fun onAdBreakStart(event: AdBreakStartEvent)
}
