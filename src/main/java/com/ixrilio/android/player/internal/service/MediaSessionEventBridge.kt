/*
 * Forwards player, volume and ad callbacks from the playback layer to the controllers connected to
 * a Media3 session, as custom session commands. Each callback turns its payload into a Bundle
 * through BundleConverter under ServiceActions.VALUE_KEY. It then broadcasts that Bundle with a
 * SessionCommand whose action names the event, and the same Bundle serves as both the command's
 * extras and the broadcast arguments. Every ad callback uses the ON_AD_EVENT action and differs
 * only by the value in the Bundle, plus an "adtype" string in the non-legacy variants. The session
 * is attached later through setMediaSession, and while it is null every event is dropped.
 */
package com.ixrilio.android.player.internal.service

import android.os.Bundle
import androidx.media3.common.PlaybackException
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionCommand
import com.ixrilio.android.player.Ixrilio
import com.ixrilio.android.player.internal.PlaybackController
import com.ixrilio.android.player.internal.analytics.AnalyticsService
import com.ixrilio.android.player.internal.player.PlayerControls
import com.ixrilio.android.player.internal.state.MediaPlayerStateMapper
import com.ixrilio.android.player.internal.utils.BundleConverter
import com.ixrilio.android.player.media.ad.AdType
import com.ixrilio.android.player.track.model.AudioTrack
import com.ixrilio.android.player.track.model.SubtitleTrack
import com.ixrilio.android.player.track.model.VideoTrack
import com.google.ads.interactivemedia.v3.api.AdError

/**
 * Registered as listener for PlayerControls volume changes and PlaybackController playback and ad
 * events; the shared IxrilioServiceState supplies the wasPlaybackStopped flag that this class
 * reads and then clears.
 */
internal class MediaSessionEventBridge(
    private val serviceState: IxrilioServiceState
) : PlayerControls.VolumeChangeListener,
    PlaybackController.PlaybackListener,
    PlaybackController.AdListener {

    /**
     * Nullable so the bridge can exist before a session does; every broadcast goes through a safe
     * call, so events that arrive while this is null are lost, not queued.
     */
    private var mediaSession: MediaSession? = null

    /**
     * Maps a raw media player state to a Ixrilio.State and reads, then clears, the shared stop
     * flag, so calling it has a side effect and it must run exactly once per state change.
     */
    private fun resolveState(mediaPlayerState: Int): Ixrilio.State {
        var state = MediaPlayerStateMapper.mapMediaPlayerState(mediaPlayerState)
        // Example: with the flag set and the mapper returning IDLE, the result becomes HALTED, so
        // listeners receive HALTED instead of IDLE for that change.
        if (serviceState.wasPlaybackStopped) {
            if (state == Ixrilio.State.IDLE) {
                state = Ixrilio.State.HALTED
            }
            // Cleared whatever state was mapped: a stop followed by BUFFERING uses up the flag,
            // and a later IDLE is then reported as plain IDLE.
            serviceState.wasPlaybackStopped = false
        }
        return state
    }

    override fun onVideoTracksChanged(videoTracks: ArrayList<VideoTrack>) {
        // The whole list goes into one Bundle under VALUE_KEY; no empty check is made, so an empty
        // list is still broadcast.
        BundleConverter.toBundle(videoTracks, ServiceActions.VALUE_KEY).let {
            mediaSession?.broadcastCustomCommand(
                SessionCommand(
                    ServiceActions.ON_VIDEO_TRACKS,
                    it
                ),
                it
            )
        }
    }

    /**
     * Legacy ad callbacks carry no AdType, so this Bundle holds only the event value and receivers
     * must cope with a missing "adtype" key.
     */
    override fun onAdClickLegacy() {
        BundleConverter.toBundle(ServiceActions.ON_AD_CLICK, ServiceActions.VALUE_KEY).let {
            mediaSession?.broadcastCustomCommand(
                SessionCommand(
                    ServiceActions.ON_AD_EVENT,
                    it
                ),
                it
            )
        }
    }

    override fun onAdStartLegacy() {
        BundleConverter.toBundle(ServiceActions.ON_AD_START, ServiceActions.VALUE_KEY).let {
            mediaSession?.broadcastCustomCommand(
                SessionCommand(
                    ServiceActions.ON_AD_EVENT,
                    it
                ),
                it
            )
        }
    }

    override fun onAdStart(type: AdType) {
        // apply adds "adtype" to the same Bundle that BundleConverter returned, next to VALUE_KEY,
        // so one broadcast carries both the event value and type.toString().
        BundleConverter.toBundle(ServiceActions.ON_AD_START, ServiceActions.VALUE_KEY).apply {
            putString("adtype", type.toString())
        }.let {
            mediaSession?.broadcastCustomCommand(
                SessionCommand(ServiceActions.ON_AD_EVENT, it),
                it
            )
        }
    }

    override fun onAdResumeLegacy() {
        BundleConverter.toBundle(ServiceActions.ON_AD_RESUME, ServiceActions.VALUE_KEY).let {
            mediaSession?.broadcastCustomCommand(
                SessionCommand(
                    ServiceActions.ON_AD_EVENT,
                    it
                ),
                it
            )
        }
    }

    /**
     * Content pause is sent as an ad event (ON_AD_BREAK_START under ON_AD_EVENT), not as a
     * playback state change; onContentResume mirrors it with ON_AD_BREAK_COMPLETE.
     */
    override fun onContentPause() {
        BundleConverter.toBundle(ServiceActions.ON_AD_BREAK_START, ServiceActions.VALUE_KEY).let {
            mediaSession?.broadcastCustomCommand(
                SessionCommand(
                    ServiceActions.ON_AD_EVENT,
                    it
                ),
                it
            )
        }
    }

    /**
     * The volume is passed on unchanged; no range check or rounding happens here.
     */
    override fun onVolumeChange(newVolume: Float) {
        BundleConverter.toBundle(newVolume, ServiceActions.VALUE_KEY).let {
            mediaSession?.broadcastCustomCommand(
                SessionCommand(
                    ServiceActions.ON_VOLUME_CHANGED,
                    it
                ),
                it
            )
        }
    }

    override fun onPlaybackStateChanged(mediaPlayerState: Int) {
        // resolveState is called exactly once per callback, so the stop flag is consumed on this
        // path and nowhere else in this class.
        resolveState(mediaPlayerState).let { ixrilioState ->
            BundleConverter.toBundle(ixrilioState, ServiceActions.VALUE_KEY).let { bundle ->
                AnalyticsService.onStateChanged(ixrilioState)
                // AnalyticsService is notified just above, before this call and whether or not a
                // session is set, so analytics sees every state while controllers see only those
                // that arrive while a session is attached.
                mediaSession?.broadcastCustomCommand(
                    SessionCommand(
                        ServiceActions.ON_PLAYBACK_STATE_CHANGE,
                        bundle
                    ),
                    bundle
                )
            }
        }
    }

    override fun onAdSkipLegacy() {
        BundleConverter.toBundle(ServiceActions.ON_AD_SKIP, ServiceActions.VALUE_KEY).let {
            mediaSession?.broadcastCustomCommand(
                SessionCommand(
                    ServiceActions.ON_AD_EVENT,
                    it
                ),
                it
            )
        }
    }
    /**
     * Same shape as onAdStart: the click value plus "adtype", under the shared ON_AD_EVENT action.
     */
    override fun onAdClick(type: AdType) {
        BundleConverter.toBundle(ServiceActions.ON_AD_CLICK, ServiceActions.VALUE_KEY).apply {
            putString("adtype", type.toString())
        }.let {
            mediaSession?.broadcastCustomCommand(
                SessionCommand(ServiceActions.ON_AD_EVENT, it),
                it
            )
        }
    }

    /**
     * Receivers can only tell this from onAdCompleteLegacy by the presence of the "adtype" key,
     * since both send ON_AD_COMPLETE.
     */
    override fun onAdComplete(type: AdType) {
        BundleConverter.toBundle(ServiceActions.ON_AD_COMPLETE, ServiceActions.VALUE_KEY).apply {
            putString("adtype", type.toString())
        }.let {
            mediaSession?.broadcastCustomCommand(
                SessionCommand(ServiceActions.ON_AD_EVENT, it),
                it
            )
        }
    }

    override fun onAdCompleteLegacy() {
        BundleConverter.toBundle(ServiceActions.ON_AD_COMPLETE, ServiceActions.VALUE_KEY).let {
            mediaSession?.broadcastCustomCommand(
                SessionCommand(
                    ServiceActions.ON_AD_EVENT,
                    it
                ),
                it
            )
        }
    }

    /**
     * Empty body, so a media change sends nothing to connected controllers from this bridge.
     */
    override fun onMediaChanged() {
    }

    /**
     * Same pattern as the video tracks callback, under ON_SUBTITLE_TRACKS.
     */
    override fun onSubtitleTracksChanged(subtitleTracks: ArrayList<SubtitleTrack>) {
        BundleConverter.toBundle(subtitleTracks, ServiceActions.VALUE_KEY).let { subTracks ->
            mediaSession?.broadcastCustomCommand(
                SessionCommand(
                    ServiceActions.ON_SUBTITLE_TRACKS,
                    subTracks
                ),
                subTracks
            )
        }
    }

    /**
     * Skip events with a known AdType carry "adtype"; onAdSkipLegacy sends the same ON_AD_SKIP
     * value without it.
     */
    override fun onAdSkip(type: AdType) {
        BundleConverter.toBundle(ServiceActions.ON_AD_SKIP, ServiceActions.VALUE_KEY).apply {
            putString("adtype", type.toString())
        }.let {
            mediaSession?.broadcastCustomCommand(
                SessionCommand(ServiceActions.ON_AD_EVENT, it),
                it
            )
        }
    }

    /**
     * The audio track list is broadcast as given, including when it is empty.
     */
    override fun onAudioTracksChanged(audioTracks: ArrayList<AudioTrack>) {
        BundleConverter.toBundle(audioTracks, ServiceActions.VALUE_KEY).let {
            mediaSession?.broadcastCustomCommand(
                SessionCommand(ServiceActions.ON_AUDIO_TRACKS, it),
                it
            )
        }
    }

    /**
     * A single selected track is converted, not the full list, and sent under its own
     * ON_VIDEO_TRACK_SELECT action.
     */
    override fun onVideoTrackSelected(videoTrack: VideoTrack) {
        BundleConverter.toBundle(videoTrack, ServiceActions.VALUE_KEY).let {
            mediaSession?.broadcastCustomCommand(
                SessionCommand(ServiceActions.ON_VIDEO_TRACK_SELECT, it),
                it
            )
        }
    }

    /**
     * Paired with onContentPause: the ad break completion is reported as an ad event, not as a
     * state change.
     */
    override fun onContentResume() {
        BundleConverter.toBundle(ServiceActions.ON_AD_BREAK_COMPLETE, ServiceActions.VALUE_KEY).let {
            mediaSession?.broadcastCustomCommand(
                SessionCommand(ServiceActions.ON_AD_EVENT, it),
                it
            )
        }
    }

    override fun onAudioTrackSelected(audioTrack: AudioTrack) {
        BundleConverter.toBundle(audioTrack, ServiceActions.VALUE_KEY).let {
            mediaSession?.broadcastCustomCommand(
                SessionCommand(ServiceActions.ON_AUDIO_TRACK_SELECT, it),
                it
            )
        }
    }

    /**
     * Same pattern as the audio and video selection callbacks, under ON_SUBTITLE_TRACK_SELECT.
     */
    override fun onSubtitleTrackSelected(subtitleTrack: SubtitleTrack) {
        BundleConverter.toBundle(subtitleTrack, ServiceActions.VALUE_KEY).let {
            mediaSession?.broadcastCustomCommand(
                SessionCommand(ServiceActions.ON_SUBTITLE_TRACK_SELECT, it),
                it
            )
        }
    }

    override fun onAdResume(type: AdType) {
        BundleConverter.toBundle(ServiceActions.ON_AD_RESUME, ServiceActions.VALUE_KEY).apply {
            putString("adtype", type.toString())
        }.let {
            mediaSession?.broadcastCustomCommand(
                SessionCommand(ServiceActions.ON_AD_EVENT, it),
                it
            )
        }
    }

    /**
     * Only the error is broadcast here; any resulting state reaches controllers separately through
     * onPlaybackStateChanged.
     */
    override fun onPlayerError(playbackException: PlaybackException) {
        BundleConverter.toBundle(playbackException, ServiceActions.VALUE_KEY).let {
            mediaSession?.broadcastCustomCommand(
                SessionCommand(ServiceActions.ON_PLAYBACK_ERROR, it),
                it
            )
        }
    }

    override fun onAdPauseLegacy() {
        BundleConverter.toBundle(ServiceActions.ON_AD_PAUSE, ServiceActions.VALUE_KEY).let {
            mediaSession?.broadcastCustomCommand(
                SessionCommand(
                    ServiceActions.ON_AD_EVENT,
                    it
                ),
                it
            )
        }
    }

    /**
     * Pause events with a type add "adtype"; onAdPauseLegacy sends the same ON_AD_PAUSE value
     * without it.
     */
    override fun onAdPause(type: AdType) {
        BundleConverter.toBundle(ServiceActions.ON_AD_PAUSE, ServiceActions.VALUE_KEY).apply {
            putString("adtype", type.toString())
        }.let {
            mediaSession?.broadcastCustomCommand(
                SessionCommand(ServiceActions.ON_AD_EVENT, it),
                it
            )
        }
    }

    /**
     * Unlike other ad events, this adds the AdError itself as a serializable value under
     * AD_ERROR_CONTENT_KEY and sets no "adtype" key.
     */
    override fun onAdError(adError: AdError) {
        BundleConverter.toBundle(ServiceActions.ON_AD_ERROR, ServiceActions.VALUE_KEY).apply {
            putSerializable(ServiceActions.AD_ERROR_CONTENT_KEY, adError)
        }.let {
            mediaSession?.broadcastCustomCommand(
                SessionCommand(ServiceActions.ON_AD_EVENT, it),
                it
            )
        }
    }

    /**
     * Affects only the next event; passing null detaches the bridge, after which callbacks still
     * run (state resolution and analytics included) but nothing is broadcast.
     */
    fun setMediaSession(mediaSession: MediaSession?) {
        this.mediaSession = mediaSession
    }
}
