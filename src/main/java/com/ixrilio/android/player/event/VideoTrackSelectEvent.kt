package com.ixrilio.android.player.event

import com.ixrilio.android.player.track.model.VideoTrack

/**
 * Indicates a video track is selected.
 */
class VideoTrackSelectEvent(val videoTrack: VideoTrack) : IxrilioEvent(System.currentTimeMillis())
