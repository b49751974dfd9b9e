package com.ixrilio.android.player.event

import com.ixrilio.android.player.track.model.SubtitleTrack

/**
 * Indicates a subtitle track is selected.
 */
class SubtitleTrackSelectEvent(val subtitleTrack: SubtitleTrack) : IxrilioEvent(System.currentTimeMillis())
