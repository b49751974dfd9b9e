package com.ixrilio.android.player.event.listener

import com.ixrilio.android.player.event.AdSkipEvent

/**
 * Listener for skipped ads; registered through the shared EventListener type like the other player event
 * listeners.
 */
interface OnAdSkipListener : EventListener {
    /**
     * Handles one ad skip event sent to this registered listener.
     */
    fun onAdSkip(event: AdSkipEvent)
}
