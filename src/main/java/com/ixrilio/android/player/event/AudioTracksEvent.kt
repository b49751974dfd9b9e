package com.ixrilio.android.player.event

import com.ixrilio.android.player.track.model.AudioTrack

/**
 * Indicates the available audio tracks.

 * @param audioTracks The available audio tracks.
 */
class AudioTracksEvent(val audioTracks: ArrayList<AudioTrack>) : IxrilioEvent(System.currentTimeMillis())
