package com.ixrilio.android.player.event.listener

import com.ixrilio.android.player.event.AdClickEvent

/**
 * Listener for ad clicks; registered through the shared EventListener type like the other player event
 * listeners.
 */
interface OnAdClickListener : EventListener {
    /**
     * Handles one ad click event sent to this registered listener.
     */
    fun onAdClick(event: AdClickEvent)
}
