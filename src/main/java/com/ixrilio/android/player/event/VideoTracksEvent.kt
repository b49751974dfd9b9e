package com.ixrilio.android.player.event

import com.ixrilio.android.player.track.model.VideoTrack

/**
 * Indicates the available alternate video sources.
 */
class VideoTracksEvent(val videoTracks: ArrayList<VideoTrack>) : IxrilioEvent(System.currentTimeMillis())
