package com.ixrilio.android.player.event.listener

import com.ixrilio.android.player.event.AdCompleteEvent

/**
 * Listener for completed ads; registered through the shared EventListener type like the other player event
 * listeners.
 */
interface OnAdCompleteListener : EventListener {
    /**
     * Handles one completed ad event sent to this registered listener.
     */
    fun onAdComplete(event: AdCompleteEvent)
}
