package com.ixrilio.android.player.event.listener

import com.ixrilio.android.player.event.AdStartEvent

/**
 * Listener for started ads; registered through the shared EventListener type like the other player event
 * listeners.
 */
interface OnAdStartListener : EventListener {
    /**
     * Handles one ad start event sent to this registered listener.
     */
    fun onAdStart(event: AdStartEvent)
}
