package com.ixrilio.android.player.event.listener

import com.ixrilio.android.player.event.AdResumeEvent

/**
 * Listener for resumed ads; registered through the shared EventListener type like the other player event
 * listeners.
 */
interface OnAdResumeListener : EventListener {
    /**
     * Handles one ad resume event sent to this registered listener.
     */
    fun onAdResume(event: AdResumeEvent)
}
