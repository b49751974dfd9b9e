package com.ixrilio.android.player.event

import com.ixrilio.android.player.track.model.AudioTrack

/**
 * Indicates an audio track is selected.
 */
class AudioTrackSelectEvent(val audioTrack: AudioTrack) : IxrilioEvent(System.currentTimeMillis())
