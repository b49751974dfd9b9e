package com.ixrilio.android.player.event.listener

import com.ixrilio.android.player.event.BufferEvent

/**
 * Listener for buffering; registered through the shared EventListener type like the other player event
 * listeners.
 */
interface OnBufferListener : EventListener {
    /**
     * event.previousState is the player state held before buffering began.
     */
    fun onBuffer(event: BufferEvent)
}
