/*
 * Relays track-list and track-selection callbacks from the playback controller to EventDispatcher,
 * wrapping each in the matching event type, and sends player errors to ErrorHandler. Each method
 * makes a single call and stores nothing between calls.
 */
package com.ixrilio.android.player.internal.flowplayerview

import androidx.media3.common.PlaybackException
import com.ixrilio.android.player.event.AudioTrackSelectEvent
import com.ixrilio.android.player.event.AudioTracksEvent
import com.ixrilio.android.player.event.SubtitleTrackSelectEvent
import com.ixrilio.android.player.event.SubtitleTracksEvent
import com.ixrilio.android.player.event.VideoTrackSelectEvent
import com.ixrilio.android.player.event.VideoTracksEvent
import com.ixrilio.android.player.internal.PlaybackController
import com.ixrilio.android.player.internal.event.handler.EventDispatcher
import com.ixrilio.android.player.track.model.AudioTrack
import com.ixrilio.android.player.track.model.SubtitleTrack
import com.ixrilio.android.player.track.model.VideoTrack

/**
 * Forwards track-related (audio, video, subtitle) and error callbacks from
 * the playback layer to the event dispatcher.
 */
internal class TrackEventForwarder(
    private val eventHandler: EventDispatcher,
    private val errorHandler: ErrorHandler,
    private val stateHolder: IxrilioViewStateHolder
) : PlaybackController.PlaybackListener {

    /**
     * The tracks list goes to the event constructor unfiltered and unsorted, and the video and
     * subtitle list callbacks below do the same.
     */
    override fun onAudioTracksChanged(tracks: ArrayList<AudioTrack>) {
        eventHandler.onAudioTracks(AudioTracksEvent(tracks))
    }

    override fun onVideoTracksChanged(tracks: ArrayList<VideoTrack>) {
        eventHandler.onVideoTracks(VideoTracksEvent(tracks))
    }

    override fun onSubtitleTracksChanged(tracks: ArrayList<SubtitleTrack>) {
        eventHandler.onSubtitleTracks(SubtitleTracksEvent(tracks))
    }

    override fun onVideoTrackSelected(track: VideoTrack) {
        eventHandler.onVideoTrackSelect(VideoTrackSelectEvent(track))
    }

    override fun onAudioTrackSelected(track: AudioTrack) {
        eventHandler.onAudioTrackSelect(AudioTrackSelectEvent(track))
    }

    override fun onSubtitleTrackSelected(track: SubtitleTrack) {
        eventHandler.onSubtitleTrackSelect(SubtitleTrackSelectEvent(track))
    }

    /**
     * Playback state changes and media changes produce no event from this forwarder.
     */
    override fun onPlaybackStateChanged(newState: Int) {
        // no-op
    }

    override fun onMediaChanged() {
        // no-op
    }

    /**
     * Player errors produce no dispatcher event; they go only to ErrorHandler, as ad errors do in
     * AdEventForwarder.
     */
    override fun onPlayerError(error: PlaybackException) {
        errorHandler.handleError(error)
    }
}
