package com.ixrilio.android.player.event.listener

import com.ixrilio.android.player.event.AudioTrackSelectEvent

/**
 * Listener for audio track selections; registered through the shared EventListener type like the other player event
 * listeners.
 */
interface OnAudioTrackSelectListener : EventListener {
    /**
     * Handles one audio track selection event sent to this listener.
     */
    fun onAudioTrackSelect(event: AudioTrackSelectEvent)
}
