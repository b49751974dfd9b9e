package com.ixrilio.android.player.event

import com.ixrilio.android.player.track.model.SubtitleTrack

/**
 * Indicates the available subtitle tracks.

 * @param subtitleTracks The available subtitle tracks.
 */
class SubtitleTracksEvent(val subtitleTracks: ArrayList<SubtitleTrack>) : IxrilioEvent(System.currentTimeMillis())
