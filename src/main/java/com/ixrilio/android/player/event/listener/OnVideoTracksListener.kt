package com.ixrilio.android.player.event.listener

import com.ixrilio.android.player.event.VideoTracksEvent

/**
 * Listener for video track lists; registered through the shared EventListener type like the other player event
 * listeners.
 */
interface OnVideoTracksListener : EventListener {
    /**
     * Handles one video track list event sent to this listener.
     */
    fun onVideoTracks(event: VideoTracksEvent)
}
