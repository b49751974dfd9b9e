/*
 * Keeps the view's state as one immutable IxrilioViewState and replaces it as a whole on each
 * update. Callers go through the interface's update, whose defaults read the current state, so any
 * field not named keeps its value, and the copy then swaps in the new snapshot. Before the swap,
 * the old and new playback states go to PlaybackStateEmitter. The emitter raises a playback event
 * and sets keepScreenOn only when the two states differ.
 */
package com.ixrilio.android.player.internal.flowplayerview

import android.app.Activity
import com.ixrilio.android.player.Ixrilio
import com.ixrilio.android.player.control.PlayerControlConfig
import com.ixrilio.android.player.fullscreen.FullscreenManager
import com.ixrilio.android.player.media.ExternalMedia

/**
 * Default implementation of [IxrilioViewStateHolder] that flows all
 * mutations through a single [IxrilioViewState] data class.
 *
 * Uses [PlaybackStateEmitter] to dispatch state-change events.
 */
internal class DefaultIxrilioViewStateHolder(
    private val playbackStateEmitter: PlaybackStateEmitter
) : IxrilioViewStateHolder {

    /**
     * The current state snapshot.
     */
    override var state: IxrilioViewState = IxrilioViewState()

    override fun get(): IxrilioViewState = state

    /**
     * Updates one or more fields in the state bag and dispatches the
     * corresponding playback event via [PlaybackStateEmitter].
     */
    override fun update(
        autoStart: Boolean,
        isFullscreen: Boolean,
        useControls: Boolean,
        shouldPauseOnBackground: Boolean,
        controlsVisibility: Int,
        isFullscreenControlOrientation: Boolean,
        lastForegroundPlaybackState: Ixrilio.State,
        lastKnownDuration: Long,
        lastKnownProgress: Long,
        media: ExternalMedia?,
        controlConfig: PlayerControlConfig?,
        fullscreenManager: FullscreenManager?,
        playbackState: Ixrilio.State,
        currentActivity: Activity?,
        stoppedByPip: Boolean
    ) {
        // The emitter is called before state is reassigned, so state.playbackState still holds the
        // old value here. Swapping these two steps would compare the new state with itself, and no
        // event would fire. Example: PAUSED to PLAYING sends a play event and turns keepScreenOn
        // on.
        playbackStateEmitter.dispatchStateChange(state.playbackState, playbackState)
        state = state.copy(
            autoStart = autoStart,
            isFullscreen = isFullscreen,
            useControls = useControls,
            shouldPauseOnBackground = shouldPauseOnBackground,
            controlsVisibility = controlsVisibility,
            isFullscreenControlOrientation = isFullscreenControlOrientation,
            lastForegroundPlaybackState = lastForegroundPlaybackState,
            lastKnownDuration = lastKnownDuration,
            lastKnownProgress = lastKnownProgress,
            media = media,
            controlConfig = controlConfig,
            fullscreenManager = fullscreenManager,
            playbackState = playbackState,
            currentActivity = currentActivity,
            stoppedByPip = stoppedByPip
        )
    }
}
