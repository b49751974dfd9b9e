package com.ixrilio.android.player.event.listener

import com.ixrilio.android.player.event.AdPauseEvent

/**
 * Listener for paused ads; registered through the shared EventListener type like the other player event
 * listeners.
 */
interface OnAdPauseListener : EventListener {
    /**
     * Handles one ad pause event sent to this registered listener.
     */
    fun onAdPause(event: AdPauseEvent)
}
