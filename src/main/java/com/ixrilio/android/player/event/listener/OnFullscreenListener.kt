package com.ixrilio.android.player.event.listener

import com.ixrilio.android.player.event.FullscreenEvent

/**
 * Listener for fullscreen changes; registered through the shared EventListener type like the other player event
 * listeners.
 */
interface OnFullscreenListener : EventListener {
    /**
     * event.isFullscreen is true on entering fullscreen, false on leaving it.
     */
    fun onFullscreen(event: FullscreenEvent)
}
