package com.ixrilio.android.player.internal.player.mediacontroller

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.annotation.OptIn
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.util.UnstableApi
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionToken
import androidx.media3.ui.PlayerView
import com.ixrilio.android.player.event.LiveEvent
import com.ixrilio.android.player.internal.BasePlayer
import com.ixrilio.android.player.internal.ads.ParcelableAdViewProvider
import com.ixrilio.android.player.internal.analytics.AnalyticsService
import com.ixrilio.android.player.internal.event.handler.EventDispatcher
import com.ixrilio.android.player.internal.flowplayerview.IxrilioViewStateHolder
import com.ixrilio.android.player.internal.flowplayerview.PlayerControlsHost
import com.ixrilio.android.player.internal.media.MediaItemFactory
import com.ixrilio.android.player.internal.mediaSource.VmapXmlBuilder
import com.ixrilio.android.player.internal.network.model.PlayerConfig
import com.ixrilio.android.player.internal.player.PlayerControls
import com.ixrilio.android.player.internal.service.IxrilioService
import com.ixrilio.android.player.internal.service.ServiceActions
import com.ixrilio.android.player.internal.utils.BundleConverter
import com.ixrilio.android.player.media.ExternalMedia
import com.ixrilio.android.player.media.Media
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import java.util.concurrent.CopyOnWriteArraySet

/**
 * A [PlayerControls] implementation that delegates audio/video playback to a [MediaController].
 *
 * This class acts as a proxy layer between the player view UI and the underlying media session by bridging
 * [Player] functionality through a [MediaController].
 *
 * It manages the lifecycle of a media session, forwards playback commands to the session, handles volume
 * events and integrates with Ixrilio's analytics and ad systems.
 *
 * @property context Android context used to create the session and stop the service.
 * @property stateHolder Holds the current view state of the player, used for synchronizing UI controls.
 * @property playerControlsHost UI-level controls bound to the Ixrilio, such as attaching control views.
 * @property eventHandler Used to dispatch playback events like live state changes.
 * @param playerView `PlayerView` used for rendering media output and ad overlays.
 */
@OptIn(UnstableApi::class)
internal class MediaControllerPlayer(
    private val context: Context,
    private val stateHolder: IxrilioViewStateHolder,
    private val playerControlsHost: PlayerControlsHost,
    private val eventHandler: EventDispatcher,
    playerView: PlayerView
) : BasePlayer<MediaController>(), PlayerControls {

    /** A future that resolves to a connected [MediaController]. */
    private var future: ListenableFuture<MediaController>? = null

    /** Reference to the connected [MediaController], set once the future completes. */
    private var controller: MediaController? = null

    /** A custom [PendingIntent] to set as the media notification's content intent. */
    private var pendingIntent: PendingIntent? = null

    /** Registered listeners for volume change events. */
    private val volumeListeners = CopyOnWriteArraySet<PlayerControls.VolumeChangeListener>()

    /** Stores the last known volume value when muted. */
    private var savedVolume: Float = 1.0f

    init {
        initController(playerView)
    }

    /**
     * Stores media metadata or configuration via a custom command to the session.
     * @param media The [Media] object to persist.
     */
    override fun setCurrentMedia(media: Media) {
        val extras = BundleConverter.toBundle(media, ServiceActions.VALUE_KEY)
        // If the controller has not connected yet, this command is silently dropped; the same
        // holds for every custom command sent through controller?.
        controller?.sendCustomCommand(
            SessionCommand(ServiceActions.STORE_MEDIA, extras),
            extras
        )
    }

    /**
     * Clears any previously stored network configuration from both the player and analytics service.
     */
    override fun clearNetworkConfig() {
        super.clearNetworkConfig()
        val extras = Bundle()
        // The analytics config is cleared even when no controller is connected; only the session
        // command depends on a connection.
        AnalyticsService.clearConfig()
        controller?.sendCustomCommand(
            SessionCommand(ServiceActions.CLEAR_CONFIG, extras),
            extras
        )
    }

    /**
     * Returns the current volume of the controlled player instance.
     * @return The current volume level (0.0f to 1.0f).
     */
    override fun getVolume(): Float = player.volume

    /**
     * Mutes or unmutes the player. If unmuting, restores the last known volume or defaults to 1.0f.
     * @param state True to mute; false to unmute.
     */
    override fun mute(state: Boolean) {
        // The current volume is saved before it is zeroed, so a later unmute can restore it.
        if (state) {
            savedVolume = player.volume
            player.volume = 0f
        } else {
            // If the saved volume was 0, for example when mute(true) is called twice and the
            // second call saves the 0 set by the first, unmuting falls back to full volume instead
            // of staying silent.
            player.volume = if (savedVolume > 0f) savedVolume else 1f
        }
    }

    /**
     * Notifies the session that the app has been resumed.
     */
    fun onAppResume() {
        val extras = Bundle()
        controller?.sendCustomCommand(
            SessionCommand(ServiceActions.ON_APP_RESUME, extras),
            extras
        )
    }

    /**
     * Called when the playback timeline changes. Notifies live state change.
     */
    override fun onTimelineChanged(timeline: Timeline, @Player.TimelineChangeReason reason: Int) {
        super.onTimelineChanged(timeline, reason)
        // Live state is re-evaluated on every timeline change, so listeners may receive the same
        // value several times in a row.
        eventHandler.onLiveStateChange(LiveEvent(player.isCurrentMediaItemLive))
    }

    /**
     * Notifies registered listeners of volume changes.
     */
    override fun onVolumeChanged(volume: Float) {
        super.onVolumeChanged(volume)
        // Iterating a CopyOnWriteArraySet uses a snapshot, so listeners can add or remove
        // themselves during the callback without a ConcurrentModificationException.
        volumeListeners.forEach { volumeListener -> volumeListener.onVolumeChange(volume) }
    }

    /**
     * Triggers the change of audio track (e.g., different language).
     */
    override fun setAudioTrack(id: Int) {
        val extras = BundleConverter.toBundle(id, ServiceActions.VALUE_KEY)
        controller?.sendCustomCommand(
            SessionCommand(ServiceActions.SET_AUDIO_TRACK, extras),
            extras
        )
    }

    /**
     * Triggers the change of subtitle track (e.g., different language).
     */
    override fun setSubtitleTrack(id: String) {
        val extras = BundleConverter.toBundle(id, ServiceActions.VALUE_KEY)
        controller?.sendCustomCommand(
            SessionCommand(ServiceActions.SET_SUBTITLE_TRACK, extras),
            extras
        )
    }

    /**
     * Triggers the change of video track (e.g., different quality level).
     */
    override fun setVideoTrack(level: Int) {
        val extras = BundleConverter.toBundle(level, ServiceActions.VALUE_KEY)
        controller?.sendCustomCommand(
            SessionCommand(ServiceActions.SET_VIDEO_TRACK, extras),
            extras
        )
    }

    /**
     * Sets the volume of the media.
     *
     * @param volume The desired volume level (0.0f to 1.0f).
     */
    override fun setVolume(volume: Float) {
        player.volume = volume
    }

    /**
     * Stops playback and updates related state as per [BasePlayer.stop], then notifies the session.
     */
    override fun stop() {
        // Base stop handling runs before the session is told to stop.
        super.stop()
        val extras = Bundle()
        controller?.sendCustomCommand(
            SessionCommand(ServiceActions.STOP, extras),
            extras
        )
    }

    /**
     * Registers a [PendingIntent] to be used as the media notification's content intent.
     * If the session is already initialized, the intent is forwarded immediately.
     *
     * @param intent The [PendingIntent] to launch when the notification is tapped.
     */
    fun setCustomNotificationIntent(intent: PendingIntent) {
        pendingIntent = intent
        // Before the controller connects, the intent is only stored; onControllerReady sends it
        // later.
        controller?.let {
            sendCustomNotificationIntent(intent)
        }
    }

    /**
     * Releases the player, disconnects the controller, and stops the IxriLio service.
     */
    override fun release() {
        // This command is sent while the controller is still connected; after player.release()
        // below, the session can no longer be reached.
        controller?.sendCustomCommand(
            SessionCommand(
                ServiceActions.CLEAR_AD_VIEW_PROVIDER,
                Bundle()
            ),
            Bundle()
        )
        // The listener is removed before release so no callbacks reach this object while the
        // player is shutting down.
        player.removeListener(this)
        player.release()
        context.stopService(Intent(context, IxrilioService::class.java))
        // Cancelling covers the case where release happens before the controller has connected;
        // once the future has completed, cancel has no effect.
        future?.cancel(true)
        super.release()
    }

    /**
     * Sends a network configuration to the session and analytics service.
     */
    override fun setNetworkConfig(config: PlayerConfig) {
        super.setNetworkConfig(config)
        val extras = BundleConverter.toBundle(config, ServiceActions.VALUE_KEY)
        // The analytics config is updated even when no controller is connected, in which case the
        // session never receives this config.
        AnalyticsService.setConfig(config)
        controller?.sendCustomCommand(
            SessionCommand(ServiceActions.STORE_CONFIG, extras),
            extras
        )
    }

    /**
     * Unregisters a volume change listener.
     */
    override fun removeVolumeChangeListener(listener: PlayerControls.VolumeChangeListener) {
        volumeListeners.remove(listener)
    }

    /**
     * Loads external media into the player with optional ad configuration.
     * Supports ad tag URI and Waterfall logic via VMAP.
     *
     * @param media External media details including URL and ad configuration.
     */
    override fun loadMedia(media: ExternalMedia, playerView: PlayerView) {
        val mediaItem = with(media) {
            when {
                // An ad tag URL takes precedence; the waterfall is only used when no tag URL is
                // set, and an empty waterfall is treated the same as none.
                adScheduleUrl != null -> MediaItemFactory.createMediaItemWithAdTag(
                    mediaUrl, mimeType, adScheduleUrl, subtitles, drmConfig, metadata
                )
                !adScheduleWaterfall.isNullOrEmpty() -> MediaItemFactory.createMediaItemWithVmap(
                    mediaUrl, mimeType, VmapXmlBuilder.buildVmap(adScheduleWaterfall), subtitles, drmConfig, metadata
                )
                else -> MediaItemFactory.createMediaItem(
                    mediaUrl, mimeType, subtitles, drmConfig, metadata
                )
            }
        }
        // The bitrate cap is sent before the media item is set so the session can apply it before
        // preparation. If maxVideoBitrate is null, no cap command is sent and any earlier cap is
        // left unchanged.
        media.maxVideoBitrate?.toInt()?.let { bitrate ->
            val extras = BundleConverter.toBundle(bitrate, ServiceActions.VALUE_KEY)
            controller?.sendCustomCommand(
                SessionCommand(ServiceActions.MAX_BITRATE, extras),
                extras
            )
        }
        // If the controller is not yet connected, the player property used here depends on
        // BasePlayer's handling of an unset player.
        player.setMediaItem(mediaItem)
        player.prepare()
    }

    /**
     * Registers a volume change listener.
     */
    override fun addVolumeChangeListener(listener: PlayerControls.VolumeChangeListener) {
        volumeListeners.add(listener)
    }

    /**
     * Initializes the [MediaController] and assigns a [SessionCommandDispatcher] for receiving custom session commands.
     * Also binds the resulting controller to the given [PlayerView].
     *
     * @param playerView The view that renders the media.
     */
    private fun initController(playerView: PlayerView) {
        // Calling init again on a live player first tears down the previous controller and service
        // so two controllers are never bound to the same view.
        if (hasPlayer()) {
            release()
        }

        // The future is stored before the listener is added, as a direct executor may run the listener right away.
        future =
            MediaController.Builder(
                context,
                SessionToken(
                    context,
                    ComponentName(context, IxrilioService::class.java)
                )
            ).setListener(SessionCommandDispatcher(getPlaybackListeners(), getAdListeners(), stateHolder))
                .buildAsync()
        // The callback runs on whichever thread completes the future, because a direct executor is
        // used; the future field is already assigned, so onControllerReady can read it even when
        // the listener fires at once.
        future?.addListener({ onControllerReady(this@MediaControllerPlayer, playerView) }, MoreExecutors.directExecutor())
    }

    /**
     * Called when the [MediaController] successfully connects.
     * Binds the underlying media player to the [PlayerView], and sets custom session properties like view provider and notification intent.
     */
    private fun onControllerReady(owner: MediaControllerPlayer, playerView: PlayerView) {
        try {
            // The future has completed when this runs, so get() returns the controller or throws;
            // any failure, including a cancelled future, is caught below and reported rather than
            // propagated.
            owner.controller = owner.future?.get()
            // controller is non-null here because get() either returned a value or threw, which
            // skips this line.
            owner.player = owner.controller!!
            playerView.player = owner.player
            // Controls are attached only after the player is bound to the view, and only when the
            // view state enables them.
            if (owner.stateHolder.get().useControls) {
                owner.playerControlsHost.attachControls()
            }
            owner.player.addListener(owner)
            with(owner) {
                // Share the ad view provider with the session service.
                val extras = BundleConverter.toBundle(
                    ParcelableAdViewProvider { playerView },
                    ServiceActions.VALUE_KEY
                )
                controller?.sendCustomCommand(
                    SessionCommand(
                        ServiceActions.SET_AD_VIEW_PROVIDER,
                        extras
                    ),
                    extras
                )
                // An intent registered before the controller connected was stored but not sent; it
                // is forwarded here so it is not lost. One registered afterwards is sent directly
                // by setCustomNotificationIntent.
                pendingIntent?.let(owner::sendCustomNotificationIntent)
            }
        } catch (e: Exception) {
            // Connection errors are reported to analytics rather than thrown, so the player stays
            // without a controller and session commands are skipped.
            AnalyticsService.reportError(
                e,
                "Error while initializing MediaController"
            )
        }
    }

    /**
     * Sends a custom [PendingIntent] to the [MediaController] to be used when the notification is tapped.
     *
     * @param intent The [PendingIntent] to attach to the media session.
     */
    private fun sendCustomNotificationIntent(intent: PendingIntent) {
        val extras = Bundle().apply {
            putParcelable(ServiceActions.VALUE_KEY, intent)
        }
        controller?.sendCustomCommand(
            SessionCommand(
                ServiceActions.SET_CUSTOM_NOTIFICATION_INTENT,
                extras
            ),
            extras
        )
    }
}
