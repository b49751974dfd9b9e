/*
 * Couples one Ixrilio player and one PlayerControlView in both directions, and attach and detach
 * register and unregister this object on both. Player callbacks that take an event object become a
 * PlaybackEvents.PlayerEvent with a type and a string payload, which is a scalar's toString or a
 * Gson JSON dump, and go to notifyPlayerEvent. View callbacks, which take plain values or nothing,
 * call the matching player method. All traffic goes through two nullable references, so outside an
 * attach–detach span every callback is skipped. The inAdBreak flag, set by the ad break callbacks,
 * decides whether progress reaches the view.
 */
package com.ixrilio.android.player.internal.control

import com.ixrilio.android.player.Ixrilio
import com.ixrilio.android.player.event.AdBreakCompleteEvent
import com.ixrilio.android.player.event.AdBreakStartEvent
import com.ixrilio.android.player.event.AudioTrackSelectEvent
import com.ixrilio.android.player.event.AudioTracksEvent
import com.ixrilio.android.player.event.BufferEvent
import com.ixrilio.android.player.event.CompleteEvent
import com.ixrilio.android.player.event.DurationChangeEvent
import com.ixrilio.android.player.event.ErrorEvent
import com.ixrilio.android.player.event.FullscreenEvent
import com.ixrilio.android.player.event.IdleEvent
import com.ixrilio.android.player.event.LiveEvent
import com.ixrilio.android.player.event.MuteEvent
import com.ixrilio.android.player.event.OvpMetadataEvent
import com.ixrilio.android.player.event.PauseEvent
import com.ixrilio.android.player.event.PlayEvent
import com.ixrilio.android.player.event.ProgressEvent
import com.ixrilio.android.player.event.SpeedEvent
import com.ixrilio.android.player.event.SubtitleTrackSelectEvent
import com.ixrilio.android.player.event.SubtitleTracksEvent
import com.ixrilio.android.player.event.VideoTrackSelectEvent
import com.ixrilio.android.player.event.VideoTracksEvent
import com.ixrilio.android.player.event.VolumeEvent
import com.ixrilio.android.player.event.listener.OnAdBreakCompleteListener
import com.ixrilio.android.player.event.listener.OnAdBreakStartListener
import com.ixrilio.android.player.event.listener.OnAudioTrackSelectListener
import com.ixrilio.android.player.event.listener.OnAudioTracksListener
import com.ixrilio.android.player.event.listener.OnBufferListener
import com.ixrilio.android.player.event.listener.OnCompleteListener
import com.ixrilio.android.player.event.listener.OnDurationChangeListener
import com.ixrilio.android.player.event.listener.OnErrorListener
import com.ixrilio.android.player.event.listener.OnFullscreenListener
import com.ixrilio.android.player.event.listener.OnIdleListener
import com.ixrilio.android.player.event.listener.OnLiveStateListener
import com.ixrilio.android.player.event.listener.OnMuteListener
import com.ixrilio.android.player.event.listener.OnOvpMetadataListener
import com.ixrilio.android.player.event.listener.OnPauseListener
import com.ixrilio.android.player.event.listener.OnPlayListener
import com.ixrilio.android.player.event.listener.OnProgressListener
import com.ixrilio.android.player.event.listener.OnSpeedListener
import com.ixrilio.android.player.event.listener.OnSubtitleTrackSelectListener
import com.ixrilio.android.player.event.listener.OnSubtitleTracksListener
import com.ixrilio.android.player.event.listener.OnVideoTrackSelectListener
import com.ixrilio.android.player.event.listener.OnVideoTracksListener
import com.ixrilio.android.player.event.listener.OnVolumeListener
import com.ixrilio.android.player.internal.network.gson.GsonHelper

/**
 * Bridges player events to the control view and control view actions back to the player.
 */
internal class PlayerControlBridge : PlayerControlView.PlayerControlListener,
        OnIdleListener,
        OnBufferListener,
        OnPlayListener,
        OnPauseListener,
        OnCompleteListener,
        OnErrorListener,
        OnFullscreenListener,
        OnMuteListener,
        OnVolumeListener,
        OnAdBreakStartListener,
        OnAdBreakCompleteListener,
        OnSpeedListener,
        OnVideoTracksListener,
        OnSubtitleTracksListener,
        OnAudioTracksListener,
        OnVideoTrackSelectListener,
        OnAudioTrackSelectListener,
        OnSubtitleTrackSelectListener,
        OnOvpMetadataListener,
        OnDurationChangeListener,
        OnProgressListener,
        OnLiveStateListener {

    /**
     * Null before the first attach and after detach; every use goes through ?. so callbacks in
     * that state do nothing.
     */
    private var controlView: PlayerControlView? = null
    private var player: Ixrilio? = null
    /**
     * Set true by onAdBreakStart and false by onAdBreakComplete, and read only by
     * onProgressChange; attach and detach leave it as it is.
     */
    private var inAdBreak: Boolean = false

    fun attach(ixrilio: Ixrilio, controlView: PlayerControlView) {
        // Unregisters any earlier view and player first, so a previous player stops calling this
        // bridge and a previous view stops driving the new player.
        this.detach()
        this.controlView = controlView
        this.player = ixrilio
        // Both fields are assigned before registering, so a callback that arrives during
        // registration already finds the view and player set.
        controlView.setListener(this)
        player?.addEventListener(this)
    }

    override fun reload() {
        player?.reload()
    }

    /**
     * On a bridge that was never attached both references are null, and the removals are skipped.
     */
    fun detach() {
        controlView?.removeListener()
        player?.removeEventListener(this)
        this.controlView = null
        this.player = null
    }

    /**
     * Plain state changes carry only a type and no payload.
     */
    override fun onBuffer(event: BufferEvent) {
        controlView?.notifyPlayerEvent(PlaybackEvents.PlayerEvent(PlaybackEvents.PlayerEvent.PlayerEventType.BUFFERING))
    }

    override fun onComplete(event: CompleteEvent) {
        controlView?.notifyPlayerEvent(PlaybackEvents.PlayerEvent(PlaybackEvents.PlayerEvent.PlayerEventType.COMPLETED))
    }

    override fun onIdle(event: IdleEvent) {
        controlView?.notifyPlayerEvent(PlaybackEvents.PlayerEvent(PlaybackEvents.PlayerEvent.PlayerEventType.IDLE))
    }

    override fun onPause(event: PauseEvent) {
        controlView?.notifyPlayerEvent(PlaybackEvents.PlayerEvent(PlaybackEvents.PlayerEvent.PlayerEventType.PAUSED))
    }

    override fun onPlay(event: PlayEvent) {
        controlView?.notifyPlayerEvent(PlaybackEvents.PlayerEvent(PlaybackEvents.PlayerEvent.PlayerEventType.PLAYING))
    }

    /**
     * View-to-player direction: a volume chosen in the view is applied to the player, unlike
     * onVolume, which reports the player's volume back to the view.
     */
    override fun onVolumeChange(volume: Float) {
        player?.setVolume(volume)
    }

    override fun setFullscreen(fullscreen: Boolean) {
        player?.setFullscreen(fullscreen)
    }

    override fun onAudioTrackSelect(event: AudioTrackSelectEvent) {
        // The numeric track id is sent as a string because the event payload is a string; subtitle
        // ids are already strings and go unchanged.
        controlView?.notifyPlayerEvent(
                PlaybackEvents.PlayerEvent(PlaybackEvents.PlayerEvent.PlayerEventType.SET_AUDIO, event.audioTrack.id.toString()))
    }

    override fun onAudioTracks(event: AudioTracksEvent) {
        controlView?.notifyPlayerEvent(
                PlaybackEvents.PlayerEvent(PlaybackEvents.PlayerEvent.PlayerEventType.AUDIO_TRACKS, GsonHelper.toJson(event.audioTracks)))
    }

    override fun onDurationChange(event: DurationChangeEvent) {
        controlView?.notifyPlayerEvent(
                PlaybackEvents.PlayerEvent(PlaybackEvents.PlayerEvent.PlayerEventType.DURATION, event.duration.toString()))
    }

    override fun onError(event: ErrorEvent) {
        controlView?.notifyPlayerEvent(
                PlaybackEvents.PlayerEvent(PlaybackEvents.PlayerEvent.PlayerEventType.ERROR, PlaybackEvents.PlayerEvent.NO_VALUE.toString(), event.localizedMessage))
    }

    override fun onFullscreen(event: FullscreenEvent) {
        controlView?.notifyPlayerEvent(
                PlaybackEvents.PlayerEvent(PlaybackEvents.PlayerEvent.PlayerEventType.FULLSCREEN, event.isFullscreen.toString()))
    }

    override fun onLiveStateChange(event: LiveEvent) {
        controlView?.notifyPlayerEvent(
                PlaybackEvents.PlayerEvent(PlaybackEvents.PlayerEvent.PlayerEventType.IS_LIVE, event.isLive.toString()))
    }

    override fun onMute(event: MuteEvent) {
        controlView?.notifyPlayerEvent(
                PlaybackEvents.PlayerEvent(PlaybackEvents.PlayerEvent.PlayerEventType.MUTED, event.isMuted.toString()))
    }

    override fun onOvpMetadata(event: OvpMetadataEvent) {
        controlView?.notifyPlayerEvent(
                PlaybackEvents.PlayerEvent(PlaybackEvents.PlayerEvent.PlayerEventType.OVP_METADATA, GsonHelper.toJson(event.metadata)))
    }

    /**
     * Overload called by the control view, with no argument, which pauses the player;
     * onPause(PauseEvent) is the player's report and only updates the view.
     */
    override fun onPause() {
        player?.pause()
    }

    override fun onSpeed(event: SpeedEvent) {
        controlView?.notifyPlayerEvent(
                PlaybackEvents.PlayerEvent(PlaybackEvents.PlayerEvent.PlayerEventType.PLAYBACK_RATE, event.speed.toString()))
    }

    override fun onSubtitleTrackSelect(event: SubtitleTrackSelectEvent) {
        controlView?.notifyPlayerEvent(
                PlaybackEvents.PlayerEvent(PlaybackEvents.PlayerEvent.PlayerEventType.SET_SUBTITLE, event.subtitleTrack.id))
    }

    override fun onSubtitleTracks(event: SubtitleTracksEvent) {
        controlView?.notifyPlayerEvent(
                PlaybackEvents.PlayerEvent(PlaybackEvents.PlayerEvent.PlayerEventType.SUBTITLE_TRACKS, GsonHelper.toJson(event.subtitleTracks)))
    }

    override fun onVideoTrackSelect(event: VideoTrackSelectEvent) {
        controlView?.notifyPlayerEvent(
                PlaybackEvents.PlayerEvent(PlaybackEvents.PlayerEvent.PlayerEventType.SET_QUALITY, event.videoTrack.id.toString()))
    }

    override fun onVideoTracks(event: VideoTracksEvent) {
        controlView?.notifyPlayerEvent(
                PlaybackEvents.PlayerEvent(PlaybackEvents.PlayerEvent.PlayerEventType.QUALITIES, GsonHelper.toJson(event.videoTracks)))
    }

    override fun onVolume(event: VolumeEvent) {
        // Reports the player's current volume, for example 0.5 becomes the payload "0.5".
        controlView?.notifyPlayerEvent(
                PlaybackEvents.PlayerEvent(PlaybackEvents.PlayerEvent.PlayerEventType.VOLUME, event.volume.toString()))
    }

    /**
     * The id from the view is passed unchanged to setAudioTrack.
     */
    override fun setAudio(id: Int) {
        player?.setAudioTrack(id)
    }

    override fun onAdBreakComplete(event: AdBreakCompleteEvent) {

        // Ends the suppression of progress updates that onAdBreakStart began.
        inAdBreak = false

    }

    override fun onAdBreakStart(event: AdBreakStartEvent) {
        // From here until onAdBreakComplete, onProgressChange drops every update.
        inAdBreak = true
    }

    // Progress updates are not forwarded while an ad break is playing
    override fun onProgressChange(event: ProgressEvent) {
        // For example, a progress event that arrives between an ad break start and its completion
        // is discarded, so the view keeps showing the last position reported before the ad.
        if (!inAdBreak) {
            controlView?.notifyPlayerEvent(
                    PlaybackEvents.PlayerEvent(PlaybackEvents.PlayerEvent.PlayerEventType.PROGRESS, event.progress.toString())
            )
        }
    }

    override fun play() {
        player?.play()
    }

    override fun seek(posSec: Double) {
        // Truncates toward zero before seeking, so a view position of 12.9 seconds seeks to 12.
        player?.seek(posSec.toLong())
    }

    override fun setPlaybackRate(rate: Float) {
        // The rate from the view goes to setSpeed; the view learns the resulting rate through
        // onSpeed.
        player?.setSpeed(rate)
    }

    override fun setMuted(muted: Boolean) {
        player?.mute(muted)
    }

    override fun setQuality(level: Int) {
        // The level from the view is passed unchanged to setVideoTrack.
        player?.setVideoTrack(level)
    }

    override fun setSubtitle(id: String) {
        // The string id is passed as is, matching the string payload that onSubtitleTrackSelect
        // sends to the view.
        player?.setSubtitleTrack(id)
    }
}
