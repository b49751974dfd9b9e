package com.ixrilio.android.player

import android.app.PendingIntent
import com.ixrilio.android.player.control.PlayerControlConfig
import com.ixrilio.android.player.event.listener.EventListener
import com.ixrilio.android.player.fullscreen.FullscreenManager
import com.ixrilio.android.player.media.ExternalMedia
import com.ixrilio.android.player.media.IxrilioMedia

/**
 * Public playback API of the player. IxrilioView creates the instance and exposes it as
 * `ixrilio`; hosts reach it through IxrilioHost.player.
 */
interface Ixrilio {
    /**
     * Represents the different states the Ixrilio can have during playback.
     */
    enum class State {
        IDLE,
        BUFFERING,
        PLAYING,
        PAUSED,
        COMPLETED,
        HALTED
    }

    /**
     * Listener notified when the playback state changes.
     */
    fun interface StateListener {
        /**
         * Both states are nullable, so a listener must handle null, for example before any state
         * has been set.
         */
        fun onStateChanged(previousState: State?, currentState: State?)
    }

    /**
     * Nullable, so callers must handle the case where no state is known yet.
     */
    val playbackState: State?
    val isFullscreen: Boolean
    /**
     * Retrieves the current playback position.
     *
     * @return The current position.
     */
    val currentPosition: Long
    /**
     * Reported in the same unit as currentPosition, so the two can be compared directly.
     */
    val duration: Long

    /**
     * Whether the player's UI controls are used.
     */
    // Player controls
    var useControls: Boolean

    /**
     * Hides or shows the player's UI controls.
     *
     * @param shouldHide `true` to hide the controls, `false` to show them.
     */
    fun hideControls(shouldHide: Boolean)

    /**
     * Prepares the player for media playback.
     *
     * @param media          The media to be played.
     * @param [autoStart] If `true`, playback starts immediately.
     */
    fun prepare(media: IxrilioMedia, autoStart: Boolean = true)

    /**
     * Prepares the player for media playback.
     *
     * @param media          The media to be played.
     * @param [autoStart] If `true`, playback starts immediately.
     */
    fun prepare(media: ExternalMedia, autoStart: Boolean = true)

    /**
     * Adds an event listener for Ixrilio events.
     *
     * @param listener The event listener to add.
     */
    fun addEventListener(listener: EventListener)

    /**
     * Removes an event listener.
     *
     * @param listener The event listener to remove.
     */
    fun removeEventListener(listener: EventListener)

    /**
     * Controls the muted state of the player.
     *
     * @param state `true` to mute the player, `false` to unmute.
     */
    // Audio controls
    fun mute(state: Boolean)

    /**
     * Sets the volume of the player.
     *
     * @param volume The desired volume level.
     */
    fun setVolume(volume: Float)

    /**
     * Starts playback of the player.
     */
    // Playback controls
    fun play()

    /**
     * Pauses playback of the player.
     */
    fun pause()

    /**
     * Stops playback of the player.
     */
    fun stop()

    /**
     * Reloads the currently loaded media.
     */
    fun reload()

    /**
     * Seeks to a specific position in the media.
     *
     * @param position The position to seek to.
     */
    fun seek(position: Long)

    /**
     * Sets the desired video track for the player.
     *
     * @param level The index of the track to select.
     */
    fun setVideoTrack(level: Int)

    /**
     * Sets the desired audio track for the player.
     *
     * @param id The id of the track to select.
     */
    fun setAudioTrack(id: Int)

    /**
     * Sets the desired subtitle track for the player.
     *
     * @param id The id of the subtitle track to select.
     */
    fun setSubtitleTrack(id: String)

    /**
     * Sets the desired playback speed for the player.
     *
     * @param speed The playback speed.
     */
    // Playback speed
    fun setSpeed(speed: Float)

    /**
     * Controls the player's behavior when the app moves to the background.
     *
     * @param shouldPauseOnBackground If true, the player will pause playback when moving to the background.
     */
    fun setShouldPauseOnBackground(shouldPauseOnBackground: Boolean)

    /**
     * Sets a custom PlayerControlConfig for the player.
     *
     * @param config Customized [PlayerControlConfig].
     */
    fun setControlConfig(config: PlayerControlConfig)

    /**
     * Sets the resizing behavior for the player view.
     *
     * @param resizeMode The desired resize mode.
     */
    fun setResizeMode(resizeMode: Int)

    // Fullscreen handling
    /**
     * Sets the player's screen appearance to either fullscreen or windowed.
     *
     * @param fullscreen True for fullscreen mode, false for normal mode.
     */
    fun setFullscreen(fullscreen: Boolean)

    /**
     * Sets the player's screen appearance to either fullscreen or windowed.
     *
     * @param fullscreen True for fullscreen mode, false for normal mode.
     * @param requestedOrientation Screen orientation to request, one of the
     * [android.content.pm.ActivityInfo] `SCREEN_ORIENTATION_*` values.
     *
     */
    fun setFullscreen(fullscreen: Boolean, requestedOrientation: Int?)
    /**
     * Replaces the manager that handles fullscreen transitions. The parameter is nullable, so the
     * manager can be cleared.
     */
    fun setFullscreenManager(manager: FullscreenManager?)

    /**
     * Sets whether the player controls the screen orientation in fullscreen mode.
     *
     * @param controlOrientation True to indicate that the player should control the orientation, false to indicate that the player should not.
     */
    fun setFullscreenControlOrientation(controlOrientation: Boolean)

    /**
     * For programmatically set the player state. This will let the player know the system has changed to/from PIP mode.
     *
     * @param isInPictureInPictureMode `true` if the system has changed to PIP mode, `false` if the system has exited PIP mode.
     */
    fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean)

    /**
     * Sets the intent sent when the media notification is tapped.
     *
     * @param pendingIntent The intent to send.
     */
    fun setMediaNotificationTapIntent(pendingIntent: PendingIntent?)
}
