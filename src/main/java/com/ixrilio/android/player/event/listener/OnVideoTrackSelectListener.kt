package com.ixrilio.android.player.event.listener

import com.ixrilio.android.player.event.VideoTrackSelectEvent

/**
 * Listener for video track selections; registered through the shared EventListener type like the other player event
 * listeners.
 */
interface OnVideoTrackSelectListener : EventListener {
    /**
     * Handles one video track selection event sent to this listener.
     */
    fun onVideoTrackSelect(event: VideoTrackSelectEvent)
}
