package com.ixrilio.android.player.event.listener

import com.ixrilio.android.player.event.IdleEvent

/**
 * Listener for the idle state; registered through the shared EventListener type like the other player event
 * listeners.
 */
interface OnIdleListener : EventListener {
    /**
     * event.previousState is the state held before the player became idle.
     */
    fun onIdle(event: IdleEvent)
}
