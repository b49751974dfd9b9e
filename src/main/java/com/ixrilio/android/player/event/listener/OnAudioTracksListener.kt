package com.ixrilio.android.player.event.listener

import com.ixrilio.android.player.event.AudioTracksEvent

/**
 * Listener for audio track lists; registered through the shared EventListener type like the other player event
 * listeners.
 */
interface OnAudioTracksListener : EventListener {
    /**
     * Handles one audio track list event sent to this listener.
     */
    fun onAudioTracks(event: AudioTracksEvent)
}
