/*
 * Runs an ExoPlayerController inside a media session service so that connected controllers can
 * drive playback and send custom commands. onCreate builds the player and registers one
 * MediaSessionEventBridge for its volume, playback and ad events. It then builds the MediaSession
 * with this class as callback and hands the session to the bridge. onConnect grants a fixed set of
 * custom actions and all player commands, and onCustomCommand forwards each action's extras value
 * to the player. onDestroy unregisters the bridge before releasing session and player, and the
 * bridge and the STOP action share one IxrilioServiceState.
 */
package com.ixrilio.android.player.internal.service

import android.app.PendingIntent
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionCommands
import androidx.media3.session.SessionError
import androidx.media3.session.SessionResult
import com.ixrilio.android.player.internal.ads.ParcelableAdViewProvider
import com.ixrilio.android.player.internal.analytics.AnalyticsService
import com.ixrilio.android.player.internal.network.model.PlayerConfig
import com.ixrilio.android.player.internal.player.exoplayer.ExoPlayerController
import com.ixrilio.android.player.media.Media
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

/**
 * Background service that owns the [ExoPlayerController] and its [MediaSession].
 * Player events are routed through [MediaSessionEventBridge].
 */
internal class IxrilioService : MediaSessionService(), MediaSession.Callback {
    /**
     * These lateinit fields are assigned only in onCreate, so session callbacks rely on onCreate
     * having run first.
     */
    private lateinit var nativePlayer: ExoPlayerController
    private lateinit var mediaSessionEventBridge: MediaSessionEventBridge
    private lateinit var ixrilioServiceState: IxrilioServiceState
    /**
     * Nullable so onDestroy can release it once and onGetSession returns null after teardown.
     */
    private var mediaSession: MediaSession? = null

    override fun onAddMediaItems(
        mediaSession: MediaSession,
        controller: MediaSession.ControllerInfo,
        mediaItems: MutableList<MediaItem>,
    ): ListenableFuture<MutableList<MediaItem>> {
        // Each incoming item is rebuilt through MediaItemMapper, so its playable URI comes from
        // requestMetadata.mediaUri; an empty list yields an empty list.
        return Futures.immediateFuture(mediaItems.map(MediaItemMapper::toPlayableItem).toMutableList())
    }

    override fun onConnect(
        session: MediaSession,
        controller: MediaSession.ControllerInfo,
    ): MediaSession.ConnectionResult {
        // Only actions listed here are granted to controllers; a new ServiceActions constant needs
        // an entry here and a branch in onCustomCommand, or it ends in the else branch with
        // ERROR_NOT_SUPPORTED.
        val sessionCommands = SessionCommands.Builder()
            .add(SessionCommand(ServiceActions.MAX_BITRATE, Bundle()))
            .add(SessionCommand(ServiceActions.SET_VIDEO_TRACK, Bundle()))
            .add(SessionCommand(ServiceActions.SET_AUDIO_TRACK, Bundle()))
            .add(SessionCommand(ServiceActions.SET_SUBTITLE_TRACK, Bundle()))
            .add(SessionCommand(ServiceActions.SET_AD_VIEW_PROVIDER, Bundle()))
            .add(SessionCommand(ServiceActions.CLEAR_AD_VIEW_PROVIDER, Bundle()))
            .add(SessionCommand(ServiceActions.ON_APP_RESUME, Bundle()))
            .add(SessionCommand(ServiceActions.SET_CUSTOM_NOTIFICATION_INTENT, Bundle()))
            .add(SessionCommand(ServiceActions.STORE_MEDIA, Bundle()))
            .add(SessionCommand(ServiceActions.STORE_CONFIG, Bundle()))
            .add(SessionCommand(ServiceActions.CLEAR_CONFIG, Bundle()))
            .add(SessionCommand(ServiceActions.STOP, Bundle()))
            .build()

        // Controllers get every player command, with none filtered out.
        val playerCommands = Player.Commands.Builder()
            .addAllCommands()
            .build()

        return MediaSession.ConnectionResult.accept(sessionCommands, playerCommands)
    }

    override fun onCreate() {
        super.onCreate()
        AnalyticsService.start(this)
        nativePlayer = ExoPlayerController(this)
        // Attaching needs a constructed player, so it must follow the line above.
        AnalyticsService.attachPlayer(nativePlayer)
        ixrilioServiceState = IxrilioServiceState()

        // The same bridge receives volume, playback and ad events and holds the state object that
        // the STOP action later writes.
        mediaSessionEventBridge = MediaSessionEventBridge(ixrilioServiceState)
        nativePlayer.addVolumeChangeListener(mediaSessionEventBridge)
        nativePlayer.addPlaybackListener(mediaSessionEventBridge)
        nativePlayer.addAdListener(mediaSessionEventBridge)
        nativePlayer.enableSeekTracking()

        // The session wraps the underlying ExoPlayer rather than the controller, and the bridge
        // gets the session only after build because it needs the built instance.
        mediaSession = MediaSession
            .Builder(this, nativePlayer.getExoPlayer())
            .setCallback(this)
            .build()
            .also {
                mediaSessionEventBridge.setMediaSession(it)
            }

    }

    override fun onCustomCommand(
        session: MediaSession,
        controller: MediaSession.ControllerInfo,
        customCommand: SessionCommand,
        args: Bundle,
    ): ListenableFuture<SessionResult> {
        // Values come from the command's customExtras under ServiceActions.VALUE_KEY, not from
        // args; a missing int key reads as 0, so the track or bitrate setters would receive 0.
        when (customCommand.customAction) {
            ServiceActions.SET_AUDIO_TRACK -> {
                nativePlayer.setAudioTrack(customCommand.customExtras.getInt(ServiceActions.VALUE_KEY))
            }

            ServiceActions.SET_VIDEO_TRACK -> {
                nativePlayer.setVideoTrack(customCommand.customExtras.getInt(ServiceActions.VALUE_KEY))
            }

            ServiceActions.SET_SUBTITLE_TRACK -> {
                // A missing subtitle value is passed on as an empty string.
                nativePlayer.setSubtitleTrack(customCommand.customExtras.getString(ServiceActions.VALUE_KEY, ""))
            }

            ServiceActions.MAX_BITRATE -> {
                nativePlayer.setMaxVideoBitrate(customCommand.customExtras.getInt(ServiceActions.VALUE_KEY))
            }

            ServiceActions.SET_AD_VIEW_PROVIDER -> {
                // The provider must be present in the extras; the non-null assertion throws when
                // it is absent.
                @Suppress("DEPRECATION")
                nativePlayer.attachAdView(customCommand.customExtras.getParcelable<ParcelableAdViewProvider>(ServiceActions.VALUE_KEY)!!)
            }

            ServiceActions.CLEAR_AD_VIEW_PROVIDER -> {
                nativePlayer.detachAdView()
            }

            ServiceActions.ON_APP_RESUME -> {
                // Only an idle player is prepared again on resume; a player that is buffering,
                // ready or ended is left as it is.
                if (nativePlayer.getExoPlayer().playbackState == Player.STATE_IDLE){
                    nativePlayer.getExoPlayer().prepare()
                }
            }

            // When no PendingIntent is supplied, the session activity stays unchanged.
            ServiceActions.SET_CUSTOM_NOTIFICATION_INTENT -> {
                @Suppress("DEPRECATION")
                customCommand.customExtras.getParcelable<PendingIntent>(
                    ServiceActions.VALUE_KEY,
                )?.let { intent -> mediaSession?.setSessionActivity(intent) }

            }

            ServiceActions.STORE_MEDIA -> {
                @Suppress("DEPRECATION")
                val mediaObject = customCommand.customExtras.getParcelable<Media>(ServiceActions.VALUE_KEY)
                // A missing Media parcel is ignored and the current media is kept.
                mediaObject?.let {
                    nativePlayer.setCurrentMedia(it)
                }
            }

            ServiceActions.STORE_CONFIG -> {
                @Suppress("DEPRECATION")
                val config = customCommand.customExtras.getParcelable<PlayerConfig>(ServiceActions.VALUE_KEY)
                // A missing config is ignored; CLEAR_CONFIG is the way to remove a stored one.
                config?.let {
                    nativePlayer.setNetworkConfig(it)
                }
            }

            ServiceActions.CLEAR_CONFIG -> {
                nativePlayer.clearNetworkConfig()
            }

            ServiceActions.STOP -> {
                // Only sets the flag in the state object that was shared with the bridge in
                // onCreate; the player is not touched here.
                ixrilioServiceState.wasPlaybackStopped = true
            }

            else -> {
                // Unknown actions are reported to analytics and answered with ERROR_NOT_SUPPORTED
                // instead of success.
                AnalyticsService.reportError(Exception("Unhandled custom command: ${customCommand.customAction}"))
                return Futures.immediateFuture(SessionResult(SessionError.ERROR_NOT_SUPPORTED))
            }
        }

        return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
    }

    override fun onDestroy() {
        AnalyticsService.shutdown()
        AnalyticsService.detachPlayer(nativePlayer)

        nativePlayer.removePlaybackListener(mediaSessionEventBridge)
        nativePlayer.removeVolumeChangeListener(mediaSessionEventBridge)
        nativePlayer.removeAdListener(mediaSessionEventBridge)

        // The player is released only together with an existing session, and the field is cleared
        // so that later onGetSession calls return null.
        mediaSession?.run {
            release()
            nativePlayer.release()
            mediaSession = null
        }
        super.onDestroy()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = mediaSession

}
