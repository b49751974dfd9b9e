package com.ixrilio.android.player.internal

import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player

import com.ixrilio.android.player.extensions.toAdType
import com.ixrilio.android.player.internal.PlaybackController.AdListener
import com.ixrilio.android.player.internal.PlaybackController.PlaybackListener
import com.ixrilio.android.player.internal.analytics.AnalyticsService
import com.ixrilio.android.player.internal.analytics.model.PlayerEventType
import com.ixrilio.android.player.internal.network.model.PlayerConfig
import com.ixrilio.android.player.internal.utils.MediaUtils
import com.ixrilio.android.player.media.Media
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType

import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.TimeUnit

/**
 * Abstract base class for a player that provides a core implementation
 * of playback control, listener management, and state handling. This class
 * is designed to be extended by specific player implementations.
 *
 * @param <T> The type of player being controlled, must be a subclass of
 *        [Player].
 */
abstract class BasePlayer<T : Player> : PlaybackController,
    Player.Listener, AdEvent.AdEventListener, AdErrorEvent.AdErrorListener {

    /**
     * The main player instance responsible for media playback. It is
     * set by the subclass.
     */
    protected lateinit var player: T

    /**
     * Flag indicating whether the main content is currently paused for an ad.
     */
    private var contentPaused: Boolean = false

    /**
     * Content position in seconds, saved when the content is paused for an ad.
     */
    private var savedPosition: Long = 0

    /**
     * Content duration in seconds, saved when the content is paused for an ad.
     */
    private var savedDuration: Long = 0

    /**
     * The media currently set on the player, if any.
     */
    private var currentMedia: Media? = null

    /**
     * Optional configuration for the player.
     */
    private var networkConfig: PlayerConfig? = null

    /**
     * Flag indicating whether seek tracking is enabled. When true,
     * suspected seeks are reported to analytics.
     */
    private var seekTrackingEnabled: Boolean = false

    /**
     * Maximum size of the playback buffer.
     */
    private var maxBufferSize = Int.MAX_VALUE

    /**
     * A thread-safe collection of registered playback listeners.
     *
     * @see PlaybackController.PlaybackListener
     */
    private val playbackListeners = CopyOnWriteArraySet<PlaybackListener>()

    /**
     * A thread-safe collection of registered ad listeners for handling advertisement
     * events such as start, pause, completion, and click interactions.
     *
     * @see AdListener
     */
    private val adListeners = CopyOnWriteArraySet<PlaybackController.AdListener>()

    /**
     * Playback listeners that were added before the player was set.
     * They are notified of the current playback state once the player is available.
     *
     * @see PlaybackController.PlaybackListener
     */
    private val pendingListeners = CopyOnWriteArraySet<PlaybackListener>()

    /**
     * Adds a playback listener and notifies it of the current playback state,
     * or queues it until the player is set.
     *
     * @param listener The playback listener to add.
     */
    override fun addPlaybackListener(listener: PlaybackListener) {
        // The listener is added to the live set even while still queued, so it also receives later
        // events before the player exists.
        playbackListeners.add(listener)
        // Before a player is set the listener is queued; otherwise it immediately receives the
        // current state.
        queueOrNotify(listener)
    }

    /**
     * Gets the current playback state of the media player, mapped from the
     * player's play-when-ready flag and playback state.
     *
     * @return The playback state as an integer.
     */
    override fun getPlaybackState(): Int =
        MediaUtils.mapExoPlayerState(player.playWhenReady, player.playbackState)

    /**
     * Checks if the currently playing media item is a live stream.
     *
     * @return `true` if the current media item is live; `false` otherwise.
     *         If no player is available, this will return `false`.
     */
    fun isLive(): Boolean {
        // Checking hasPlayer first avoids reading the lateinit player before it is assigned, which
        // would throw.
        return hasPlayer() && player.isCurrentMediaItemLive
    }

    /**
     * Called when an error occurs during ad playback.
     *
     * This function reports the error to the analytics service and
     * notifies the registered ad listeners of the error.
     *
     * @param event The [AdErrorEvent] containing information about the error that occurred.
     */
    override fun onAdError(event: AdErrorEvent) {
        AnalyticsService.onAdError(event.error)
        adListeners.forEach { it.onAdError(event.error) }
    }

    override fun onAdEvent(event: AdEvent) {

        // Every ad event is reported to analytics before listeners are notified, including types
        // ignored in the when below.
        AnalyticsService.onAdEvent(event.type, event.ad)
        when (event.type) {
            // Each ad callback fires the deprecated no-argument form first, then the AdType form,
            // so listeners implementing both get two calls per event.
            AdEventType.PAUSED -> {
                adListeners.forEach {
                    it.onAdPauseLegacy()
                    it.onAdPause(event.ad.toAdType())
                }
            }

            AdEventType.STARTED -> {
                adListeners.forEach {
                    it.onAdStartLegacy()
                    it.onAdStart(event.ad.toAdType())
                }
            }

            AdEventType.CLICKED -> {
                adListeners.forEach {
                    it.onAdClickLegacy()
                    it.onAdClick(event.ad.toAdType())
                }
            }

            AdEventType.COMPLETED -> {
                adListeners.forEach {
                    it.onAdCompleteLegacy()
                    it.onAdComplete(event.ad.toAdType())
                }
            }

            AdEventType.RESUMED -> {
                adListeners.forEach {
                    it.onAdResumeLegacy()
                    it.onAdResume(event.ad.toAdType())
                }
            }

            // Position and duration are captured before contentPaused is set; reversing the order
            // would make getCurrentPosition return the old saved value instead of the live player
            // position.
            AdEventType.CONTENT_PAUSE_REQUESTED -> {
                savedPosition = getCurrentPosition()
                savedDuration = getDuration()
                contentPaused = true
                adListeners.forEach {
                    it.onContentPause()
                }
            }

            // Resetting to zero and clearing the flag makes position and duration queries read the
            // live player again.
            AdEventType.CONTENT_RESUME_REQUESTED -> {
                savedPosition = 0L
                savedDuration = 0L
                contentPaused = false
                adListeners.forEach {
                    it.onContentResume()
                }
            }

            AdEventType.SKIPPED -> {
                adListeners.forEach {
                    it.onAdSkipLegacy()
                    it.onAdSkip(event.ad.toAdType())
                }
            }

            else -> {}
        }
    }

    /**
     * Called when a set of events occurs during media playback.
     * This method tracks seek operations if seek tracking is enabled.
     *
     * @param player The [Player] instance that is generating the events.
     * @param events The [Player.Events] object containing the events that have occurred.
     */
    override fun onEvents(player: Player, events: Player.Events) {
        // Seek tracking is opt-in through enableSeekTracking; without it this method only
        // delegates to the default.
        super.onEvents(player, events)
        if (!seekTrackingEnabled) return

        // A seek is inferred when a position jump, a state change and a playing change arrive in
        // the same batch; idle is excluded so the stop or reset of a stream is not counted.
        if (events.contains(Player.EVENT_POSITION_DISCONTINUITY) &&
            events.contains(Player.EVENT_PLAYBACK_STATE_CHANGED) &&
            events.contains(Player.EVENT_IS_PLAYING_CHANGED) &&
            player.playbackState != Player.STATE_IDLE
        ) {
            // Suspected seek action
            AnalyticsService.trackEvent(PlayerEventType.SEEKED)
        }
    }

    /**
     * Called when the media item changes during playback.
     * This method notifies all registered playback listeners about the change.
     *
     * @param mediaItem The [MediaItem] that has changed, or null if there is no current media item.
     * @param reason The reason for the media item transition.
     */
    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        super.onMediaItemTransition(mediaItem, reason)
        playbackListeners.forEach { it.onMediaChanged() }
    }

    /**
     * Called when the play-when-ready state changes.
     * This method maps the ExoPlayer state to a playback state
     * and notifies all registered playback listeners of the change.
     *
     * @param playWhenReady A boolean indicating whether the media will start playing
     *                      when it is ready.
     * @param reason The reason for the change in the play-when-ready state.
     */
    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        super.onPlayWhenReadyChanged(playWhenReady, reason)
        playbackListeners.forEach {
            // The state is computed per listener with the new playWhenReady and the player's
            // current playback state.
            val state = MediaUtils.mapExoPlayerState(playWhenReady, player.playbackState)
            it.onPlaybackStateChanged(state)
        }
    }

    /**
     * Called when the playback state changes.
     * This method maps the ExoPlayer state to a playback state
     * and notifies all registered playback listeners of the change.
     *
     * @param playbackState The new playback state of the player.
     */
    override fun onPlaybackStateChanged(playbackState: Int) {
        super.onPlaybackStateChanged(playbackState)
        playbackListeners.forEach {
            // Pairs the new playbackState with the current playWhenReady, the reverse of
            // onPlayWhenReadyChanged.
            val state = MediaUtils.mapExoPlayerState(player.playWhenReady, playbackState)
            it.onPlaybackStateChanged(state)
        }
    }

    /**
     * Pauses the media playback.
     * This method sets the play-when-ready state to false, effectively pausing playback.
     */
    override fun pause() {
        player.playWhenReady = false
    }

    /**
     * Starts or resumes the media playback.
     * If the player has ended, this method will first seek to the start of the media.
     * The method then sets the play-when-ready state to true to initiate playback.
     */
    override fun play() {
        // At STATE_ENDED setting playWhenReady alone would not restart, so playback is first moved
        // back to the start.
        if (player.playbackState == Player.STATE_ENDED) {
            seek(0)
        }
        player.playWhenReady = true
    }

    /**
     * Releases the player, freeing up any resources held by it.
     */
    override fun release() {
        player.release()
    }

    /**
     * Seeks to the specified position in the media.
     * The position is specified in seconds, which will be converted to milliseconds.
     *
     * @param position The position to seek to, in seconds.
     */
    override fun seek(position: Long) {
        // Whole seconds are converted to milliseconds, e.g. 90 becomes 90000; sub-second seeks
        // cannot be expressed.
        player.seekTo(TimeUnit.SECONDS.toMillis(position))
    }

    /**
     * Sets the playback speed of the player, keeping the current pitch.
     * The speed is expressed as a multiplier, where 1.0 is normal speed.
     *
     * @param speed The desired playback speed.
     */
    override fun setSpeed(speed: Float) {
        val currentParams = player.playbackParameters
        // Parameters are replaced only when the speed differs, keeping the current pitch and
        // avoiding a redundant update.
        if (currentParams.speed != speed) {
            player.playbackParameters = PlaybackParameters(speed, currentParams.pitch)
        }
    }

    /**
     * Stops the playback of the media player.
     * This method stops the current media playback and clears any media items
     * from the player.
     */
    override fun stop() {
        // Stopping alone leaves the playlist loaded; clearing the items leaves the player empty.
        player.stop()
        player.clearMediaItems()
    }

    /**
     * Notifies the given listener about the current playback state or queues it
     * for later notification if the player is not initialized.
     *
     * @param listener The playback listener to notify or queue.
     */
    private fun queueOrNotify(listener: PlaybackListener) {
        // Listeners added before the player is set wait in pendingListeners until
        // notifyPendingListeners is called.
        if (!hasPlayer()) {
            pendingListeners.add(listener)
        } else {
            // Notify immediately with current state
            listener.onPlaybackStateChanged(getPlaybackState())
        }
    }

    /**
     * Checks if the media player is currently muted.
     * The player is considered muted if its volume is set to 0.0f.
     *
     * @return true if the player is muted; false otherwise.
     */
    override fun isMuted(): Boolean = player.volume == 0f

    /**
     * Removes the specified ad listener from the collection of registered listeners.
     * This will prevent the listener from receiving notifications related to ad events.
     *
     * @param listener The AdListener to be removed.
     */
    override fun removeAdListener(listener: AdListener) {
        adListeners.remove(listener)
    }

    /**
     * Removes the specified playback listener from the collection of registered listeners.
     * This will prevent the listener from receiving notifications related to playback events.
     *
     * @param listener The PlaybackListener to be removed.
     */
    override fun removePlaybackListener(listener: PlaybackListener) {
        playbackListeners.remove(listener)
        pendingListeners.remove(listener)
    }

    /**
     * Retrieves the current playback position in seconds.
     * If the content is paused, this method returns the saved position.
     * Otherwise, it returns the position of the player or zero if the player is not initialized.
     *
     * @return The current position in seconds. This value is 0L if the player is not initialized.
     */
    override fun getCurrentPosition(): Long {
        return when {
            // While an ad holds the content, the position saved at CONTENT_PAUSE_REQUESTED is
            // returned instead of the ad's own position.
            contentPaused -> savedPosition
            // Milliseconds are truncated to whole seconds, e.g. 1999 ms becomes 1.
            hasPlayer() -> TimeUnit.MILLISECONDS.toSeconds(player.currentPosition)
            else -> 0L
        }
    }

    /**
     * Retrieves the total duration of the media in seconds.
     * If the content is paused, this method returns the saved duration.
     * Otherwise, it returns the duration of the player converted to seconds.
     *
     * @return The current duration in seconds.
     */
    override fun getDuration(): Long {
        // Unlike getCurrentPosition this reads the player without a hasPlayer check, so it throws
        // if called before the player is set. An unknown duration (C.TIME_UNSET) gives 0.
        return if (contentPaused) savedDuration else TimeUnit.MILLISECONDS.toSeconds(player.duration.coerceAtLeast(0))
    }

    /**
     * Adds an advertisement listener to receive notifications regarding ad events.
     *
     * @param listener The [AdListener] to be added. This listener will receive
     *                 notifications related to events such as when an ad starts,
     *                 pauses, resumes, completes, is clicked, or is skipped.
     */
    override fun addAdListener(listener: AdListener) {
        adListeners.add(listener)
    }

    /**
     * Notifies any pending listeners with the current playback state
     * and clears the pending set.
     */
    protected fun notifyPendingListeners() {
        // A subclass calls this once the player is assigned; the current state is read per
        // listener, then the queue is emptied.
        pendingListeners.forEach { it.onPlaybackStateChanged(getPlaybackState()) }
        pendingListeners.clear()
    }

    /**
     * Called when an error occurs during playback.
     * This method notifies all registered playback listeners of the error.
     *
     * @param error The [PlaybackException] representing the error that occurred.
     */
    override fun onPlayerError(error: PlaybackException) {
        playbackListeners.forEach { it.onPlayerError(error) }
    }

    /**
     * Sets the maximum size of the playback buffer.
     *
     * @param size The maximum buffer size.
     */
    protected fun setMaxBufferSize(size: Int) {
        maxBufferSize = size
    }

    /**
     * Sets the configuration for the player.
     *
     * @param config The [PlayerConfig] object.
     */
    open fun setNetworkConfig(config: PlayerConfig) {
        networkConfig = config
    }

    /**
     * Sets the current media for the player.
     *
     * @param media The [Media] object representing the current media.
     */
    open fun setCurrentMedia(media: Media) {
        currentMedia = media
    }

    /**
     * Clears the configuration from the player.
     */
    open fun clearNetworkConfig() {
        networkConfig = null
    }

    /**
     * Enables seek tracking for the player, so that suspected seeks
     * are reported to analytics.
     */
    fun enableSeekTracking() {
        seekTrackingEnabled = true
    }

    /**
     * Returns the live set itself, so changes made by a subclass affect which listeners are
     * notified.
     */
    protected fun getAdListeners(): CopyOnWriteArraySet<AdListener> {
        return adListeners
    }

    fun getNetworkConfig(): PlayerConfig? {
        return networkConfig
    }

    /**
     * Returns the live set itself, so changes made by a subclass affect which listeners are
     * notified.
     */
    protected fun getPlaybackListeners(): CopyOnWriteArraySet<PlaybackListener> {
        return playbackListeners
    }

    protected fun getMaxBufferSize(): Int {
        return maxBufferSize
    }

    fun getCurrentMedia(): Media? {
        return currentMedia
    }

    /**
     * Checks whether the player instance has been initialized.
     * This function determines if the [player] lateinit variable has been
     * assigned an instance, allowing for safe access.
     *
     * @return `true` if the player has been initialized; `false` otherwise.
     */
    protected fun hasPlayer(): Boolean = ::player.isInitialized

}
