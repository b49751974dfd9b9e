package com.ixrilio.android.player.event.listener

import com.ixrilio.android.player.event.AdErrorEvent

/**
 * Listener for ad errors; registered through the shared EventListener type like the other player event
 * listeners.
 */
interface OnAdErrorListener : EventListener {
    /**
     * The event pairs the IMA AdError with a message meant for users.
     */
    fun onAdError(event: AdErrorEvent)
}
