package com.ixrilio.android.player.event.listener

import com.ixrilio.android.player.event.SubtitleTrackSelectEvent

/**
 * Listener for subtitle track selections; registered through the shared EventListener type like the other player event
 * listeners.
 */
interface OnSubtitleTrackSelectListener : EventListener {
    /**
     * Handles one subtitle track selection event sent to this listener.
     */
    fun onSubtitleTrackSelect(event: SubtitleTrackSelectEvent)
}
