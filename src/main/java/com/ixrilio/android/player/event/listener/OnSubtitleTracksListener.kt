package com.ixrilio.android.player.event.listener

import com.ixrilio.android.player.event.SubtitleTracksEvent

/**
 * Listener for subtitle track lists; registered through the shared EventListener type like the other player event
 * listeners.
 */
interface OnSubtitleTracksListener : EventListener {
    /**
     * Handles one subtitle track list event sent to this listener.
     */
    fun onSubtitleTracks(event: SubtitleTracksEvent)
}
