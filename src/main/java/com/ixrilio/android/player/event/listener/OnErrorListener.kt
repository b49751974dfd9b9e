package com.ixrilio.android.player.event.listener

import com.ixrilio.android.player.event.ErrorEvent

/**
 * Listener for player errors; registered through the shared EventListener type like the other player event
 * listeners.
 */
interface OnErrorListener : EventListener {
    /**
     * event.error is the underlying Exception; localizedMessage is for display to users.
     */
    fun onError(event: ErrorEvent)
}
