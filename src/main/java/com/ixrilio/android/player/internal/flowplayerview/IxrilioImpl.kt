/*
 * Implements the public player API by forwarding transport calls to a PlaybackController, which
 * starts as the media-controller player, while fullscreen, control and background settings live in
 * the shared state holder. Hosted media goes through the IxrilioMedia prepare: a coroutine fetches
 * the network config, turns it into ExternalMedia, reports metadata and source changes, then hands
 * off to startPlayback. External media skips the fetch and goes straight to startPlayback, which
 * validates the access token before loading into the PlayerView. Two jobs are tracked: playbackJob
 * for the config fetch, cancelled by each new prepare and by release, and startJob for the load,
 * which restoreAfterPip waits on before seeking.
 */
package com.ixrilio.android.player.internal.flowplayerview

import android.app.PendingIntent
import android.content.Context
import android.content.pm.ActivityInfo
import androidx.activity.ComponentActivity
import androidx.annotation.OptIn
import androidx.lifecycle.Lifecycle
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.PlayerView
import com.ixrilio.android.player.Ixrilio
import com.ixrilio.android.player.control.PlayerControlConfig
import com.ixrilio.android.player.event.FullscreenEvent
import com.ixrilio.android.player.event.MuteEvent
import com.ixrilio.android.player.event.OvpMetadataEvent
import com.ixrilio.android.player.event.SpeedEvent
import com.ixrilio.android.player.event.VolumeEvent
import com.ixrilio.android.player.event.listener.EventListener
import com.ixrilio.android.player.exception.IxrilioConfigException
import com.ixrilio.android.player.fullscreen.FullscreenManager
import com.ixrilio.android.player.internal.PlaybackController
import com.ixrilio.android.player.internal.accessToken.AccessTokenValidator
import com.ixrilio.android.player.internal.analytics.AnalyticsService
import com.ixrilio.android.player.internal.analytics.model.PlayerEventType
import com.ixrilio.android.player.internal.event.handler.EventDispatcher
import com.ixrilio.android.player.internal.network.ConfigService
import com.ixrilio.android.player.internal.player.mediacontroller.MediaControllerPlayer
import com.ixrilio.android.player.media.ExternalMedia
import com.ixrilio.android.player.media.IxrilioMedia
import com.ixrilio.android.player.media.MediaMetadata
import com.ixrilio.android.player.media.Subtitle
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class IxrilioImpl(
    private val playerView: PlayerView,
    private val errorHandler: ErrorHandler,
    private val externalScope: CoroutineScope,
    private val stateHolder: IxrilioViewStateHolder,
    private val eventHandler: EventDispatcher,
    private val context: Context,
    private val mediaControllerPlayer: MediaControllerPlayer,
    private val playerControlsHost: PlayerControlsHost
) : Ixrilio, PlaybackLifecycle {

    /**
     * Config fetch of the latest hosted prepare; cancelling it before a new prepare means an older
     * fetch is abandoned instead of configuring the player later.
     */
    private var playbackJob: Job? = null
    /**
     * Latest load launched by startPlayback; restoreAfterPip joins it so its seek runs after
     * loading. Each startPlayback overwrites it without cancelling the previous job.
     */
    private var startJob: Job? = null
    private val accessTokenProvider = AccessTokenValidator()

    /**
     * Target of play, pause, seek, track and speed calls; it is not reassigned in this class, and
     * volume, mute and notification calls go to mediaControllerPlayer directly.
     */
    private var player: PlaybackController = mediaControllerPlayer

    override val playbackState: Ixrilio.State get() = stateHolder.get().playbackState
    override val currentPosition get() = player.getCurrentPosition()
    override val duration get() = player.getDuration()

    override fun hideControls(shouldHide: Boolean) {
        if (shouldHide) {
            playerControlsHost.hideControls()
        } else {
            playerControlsHost.showControls()
        }
    }

    override val isFullscreen: Boolean
        get() = stateHolder.get().isFullscreen

    override fun setFullscreen(newValue: Boolean) {
        // Only a real change reaches setFullscreen, so repeated requests neither touch
        // orientation nor emit a second FullscreenEvent.
        if (stateHolder.get().isFullscreen != newValue) {
            // Orientation is forced only when isFullscreenControlOrientation is set: entering
            // picks sensor landscape, leaving picks portrait; otherwise null leaves the activity's
            // orientation untouched.
            setFullscreen(
                newValue,
                if (stateHolder.get().isFullscreenControlOrientation) {
                    if (newValue) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                } else {
                    null
                }
            )
        }
    }

    /**
     * Leaving PiP while the activity lifecycle sits at CREATED stops playback and marks the stop
     * as caused by PiP, so restoreAfterPip can bring it back later.
     */
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        val activity = context as? ComponentActivity
        if (activity != null && activity.isStopped() && !isInPictureInPictureMode) {
            stopPlayback(true)
        }

        // Controls come back on leaving PiP only when no ad is playing; with no player attached,
        // isPlayingAd is null and the controls stay as they are.
        if (isInPictureInPictureMode) {
            hideControls(true)
        } else if (playerView.player?.isPlayingAd == false) {
            hideControls(false)
        }

        AnalyticsService.trackEvent(PlayerEventType.VISIBILITY_CHANGE)
    }

    override fun pause() {
        player.pause()
    }

    override fun play() {
        if (player == mediaControllerPlayer) {
            mediaControllerPlayer.onAppResume()
        }
        player.play()
    }

    /**
     * State switches to BUFFERING at once, before the fetch; the earlier fetch is cancelled so
     * only the newest prepare reaches startPlayback.
     */
    override fun prepare(media: IxrilioMedia, autoStart: Boolean) {
        stateHolder.update(playbackState = Ixrilio.State.BUFFERING)
        playbackJob?.cancel()

        playbackJob = externalScope.launch {
            val ovpConfig = try {
                ConfigService.fetchConfig(media.mediaId, media.playerId)
            } catch (e: CancellationException) {
                // A newer prepare or a release cancelled this fetch; that is no config error.
                throw e
            } catch (e: Exception) {
                errorHandler.handleError(
                    IxrilioConfigException("Failed to fetch Ixrilio config.", e)
                )
                return@launch
            }

            try {
                // Missing subtitle config yields an empty list, which ExternalMedia below receives
                // as null.
                val subtitles = ovpConfig.subtitleTracks?.tracks?.map {
                    Subtitle(it.label, it.src)
                }.orEmpty()

                val mediaUrl = ovpConfig.sourceUrl ?: run {
                    errorHandler.handleError(
                        IxrilioConfigException("The Ixrilio config does not contain a mediaUrl.")
                    )
                    return@launch
                }

                // Ensure mediaUrl is fully qualified
                val fullyQualifiedUrl = if (mediaUrl.startsWith("http")) mediaUrl else "https:$mediaUrl"

                // Without IMA config no ad breaks are scheduled.
                val adBreaks = ovpConfig.imaConfig?.buildAdBreaks() ?: arrayListOf()
                // The config is mapped onto the same type the external prepare uses, so both paths
                // share startPlayback.
                val externalMedia = ExternalMedia(
                    mediaUrl = fullyQualifiedUrl,
                    adScheduleWaterfall = adBreaks,
                    drmConfig = ovpConfig.drmConfig,
                    metadata = MediaMetadata(
                        title = ovpConfig.metadata?.title,
                        subtitle = ovpConfig.metadata?.subtitle,
                        posterImage = ovpConfig.posterUrl
                    ),
                    subtitles = ArrayList(subtitles).ifEmpty { null },
                    maxVideoBitrate = media.maxVideoBitrate
                )

                // The metadata event is dispatched before the player is reconfigured.
                ovpConfig.metadata?.let { eventHandler.onOvpMetadata(OvpMetadataEvent(it)) }

                // The previous config's URL is captured before setNetworkConfig replaces it, so
                // trackSourceChange can compare old and new.
                val oldSourceUrl = mediaControllerPlayer.getNetworkConfig()?.sourceUrl

                mediaControllerPlayer.setNetworkConfig(ovpConfig)
                mediaControllerPlayer.setCurrentMedia(media)
                trackSourceChange(oldSourceUrl)
                startPlayback(externalMedia, autoStart)
            } catch (e: Exception) {
                errorHandler.handleError(
                    IxrilioConfigException("Failed to fetch Ixrilio config.", e)
                )
            }
        }
    }

    /**
     * Clearing stoppedByPip keeps a later restoreAfterPip from reloading released media.
     */
    override fun release() {
        playbackJob?.cancel()
        stateHolder.update(stoppedByPip = false)
        mediaControllerPlayer.release()
    }

    /**
     * Replays the stored media with its stored autoStart flag and does nothing if no media was
     * started yet; controls are reattached first when enabled.
     */
    override fun reload() {
        stateHolder.get().media?.let { media ->
            if (stateHolder.get().useControls) {
                playerControlsHost.attachControls()
            }
            startPlayback(media, stateHolder.get().autoStart)
        }
    }

    override fun stop() {
        // Passing false marks this as a user stop, which restoreAfterPip will not resume.
        stopPlayback(false)
    }

    override fun seek(position: Long) {
        player.seek(position)
    }

    override fun setAudioTrack(id: Int) {
        player.setAudioTrack(id)
    }

    override fun setControlConfig(config: PlayerControlConfig) {
        stateHolder.update(controlConfig = config)
    }

    /**
     * No-op when the state already matches or no activity is held. State is updated before
     * orientation and the manager call, and the event reports the stored value.
     */
    override fun setFullscreen(fullscreen: Boolean, requestedOrientation: Int?) {
        if (stateHolder.get().isFullscreen == fullscreen || stateHolder.get().currentActivity == null) return

        stateHolder.update(isFullscreen = fullscreen)

        requestedOrientation?.let {
            stateHolder.get().currentActivity?.requestedOrientation = it
        }

        if (fullscreen) {
            stateHolder.get().fullscreenManager?.enterFullscreen()
        } else {
            stateHolder.get().fullscreenManager?.exitFullscreen()
        }

        eventHandler.onFullscreen(FullscreenEvent(stateHolder.get().isFullscreen))
    }

    override fun setFullscreenControlOrientation(controlOrientation: Boolean) {
        stateHolder.update(isFullscreenControlOrientation = controlOrientation)
    }

    override fun setFullscreenManager(manager: FullscreenManager?) {
        stateHolder.update(fullscreenManager = manager)
    }

    override fun setMediaNotificationTapIntent(pendingIntent: PendingIntent?) {
        // A null intent makes no call.
        pendingIntent?.let(mediaControllerPlayer::setCustomNotificationIntent)
    }

    @OptIn(UnstableApi::class)
    override fun setResizeMode(resizeMode: Int) {
        playerView.resizeMode = resizeMode
    }

    override fun setSpeed(speed: Float) {
        player.setSpeed(speed)
        // SpeedEvent carries the requested value right after forwarding.
        eventHandler.onSpeed(SpeedEvent(speed))
    }

    override fun setSubtitleTrack(id: String) {
        player.setSubtitleTrack(id)
    }

    override fun setShouldPauseOnBackground(shouldPauseOnBackground: Boolean) {
        stateHolder.update(shouldPauseOnBackground = shouldPauseOnBackground)
    }

    override fun setVideoTrack(level: Int) {
        player.setVideoTrack(level)
    }

    /**
     * Volume and mute bypass player and go to mediaControllerPlayer; each fires its event after
     * forwarding.
     */
    override fun setVolume(volume: Float) {
        mediaControllerPlayer.setVolume(volume)

        eventHandler.onVolume(VolumeEvent(volume))
    }

    override fun mute(state: Boolean) {
        mediaControllerPlayer.mute(state)
        eventHandler.onMute(MuteEvent(state))
    }

    override var useControls: Boolean
        get() = stateHolder.get().useControls
        set(useControls) {
            // The flag is stored first, so reload, which reads it, reattaches controls
            // consistently.
            stateHolder.update(useControls = useControls)
            if (useControls) {
                playerControlsHost.attachControls()
            } else {
                playerControlsHost.detachControls()
            }
        }

    override fun addEventListener(listener: EventListener) {
        eventHandler.addListener(listener)
    }

    override fun removeEventListener(listener: EventListener) {
        eventHandler.removeListener(listener)
    }

    override fun prepare(media: ExternalMedia, autoStart: Boolean) {
        // External media has no network config, so any config left from an earlier prepare is
        // dropped; a later prepare would then treat its source as new. A config fetch still
        // running is cancelled, so it can't replace this media when it finishes.
        playbackJob?.cancel()
        mediaControllerPlayer.clearNetworkConfig()
        startPlayback(media, autoStart)
    }

    /**
     * Media and autoStart are stored first so reload can replay them. Token validation must
     * succeed before loading; on failure the error is reported and nothing loads. After loadMedia,
     * autoStart picks play or pause.
     */
    private fun startPlayback(mediaData: ExternalMedia, autoStart: Boolean) {
        stateHolder.update(autoStart = autoStart, media = mediaData)

        startJob = externalScope.launch {
            try {
                accessTokenProvider.validate(context)
            } catch (e: Exception) {
                errorHandler.handleError(e)
                return@launch
            }

            try {
                mediaControllerPlayer.loadMedia(mediaData, playerView)

                if (autoStart) player.play() else player.pause()

                // Set again with the ExternalMedia after loading; on the hosted path prepare has
                // already set the IxrilioMedia.
                mediaControllerPlayer.setCurrentMedia(mediaData)
            } catch (e: Exception) {
                errorHandler.handleError(e)
            }
        }
    }

    /**
     * Only a true byPip lets restoreAfterPip reload; any other stop clears it.
     */
    private fun stopPlayback(byPip: Boolean) {
        player.stop()
        stateHolder.update(stoppedByPip = byPip)
    }

    /**
     * An activity is in CREATED after onStop, so that state is read as stopped.
     */
    private fun ComponentActivity.isStopped(): Boolean {
        return lifecycle.currentState == Lifecycle.State.CREATED
    }

    override fun restoreAfterPip() {
        // Only a stop caused by closing PiP is restored, once: the last media is reloaded and,
        // once it is loaded, the player seeks to the stored progress.
        if (stateHolder.get().stoppedByPip) {
            stateHolder.update(stoppedByPip = false)
            // Progress is read before reload so the seek uses the value from before the stop.
            val progress = stateHolder.get().lastKnownProgress
            reload()
            // Waits on the load reload just launched; if reload found no media, it waits on the
            // previous job, or on nothing when none exists.
            externalScope.launch {
                startJob?.join()
                seek(progress)
            }
        }
    }

    /**
     * SOURCE is forced only when the URL differs from the previous config, so a null old URL
     * against a non-null new one counts as a change; METADATA is sent on every hosted prepare.
     */
    private fun trackSourceChange(oldMediaUrl: String?) {
        if (oldMediaUrl != mediaControllerPlayer.getNetworkConfig()?.sourceUrl) {
            AnalyticsService.trackEvent(PlayerEventType.SOURCE, forced = true)
        }

        AnalyticsService.trackEvent(PlayerEventType.METADATA)
    }
}
