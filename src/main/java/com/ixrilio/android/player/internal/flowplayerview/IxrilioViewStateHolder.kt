package com.ixrilio.android.player.internal.flowplayerview

import android.app.Activity
import com.ixrilio.android.player.Ixrilio
import com.ixrilio.android.player.control.PlayerControlConfig
import com.ixrilio.android.player.fullscreen.FullscreenManager
import com.ixrilio.android.player.media.ExternalMedia

/**
 * Holder of the current [IxrilioViewState].
 */
internal interface IxrilioViewStateHolder {

    /**
     * The current state snapshot.
     */
    var state: IxrilioViewState

    /**
     * The current state snapshot.
     */
    fun get(): IxrilioViewState

    /**
     * Updates one or more fields in the state bag.
     *
     * Fields that are not passed keep their current values.
     */
    fun update(
        autoStart: Boolean = state.autoStart,
        isFullscreen: Boolean = state.isFullscreen,
        useControls: Boolean = state.useControls,
        shouldPauseOnBackground: Boolean = state.shouldPauseOnBackground,
        controlsVisibility: Int = state.controlsVisibility,
        isFullscreenControlOrientation: Boolean = state.isFullscreenControlOrientation,
        lastForegroundPlaybackState: Ixrilio.State = state.lastForegroundPlaybackState,
        lastKnownDuration: Long = state.lastKnownDuration,
        lastKnownProgress: Long = state.lastKnownProgress,
        media: ExternalMedia? = state.media,
        controlConfig: PlayerControlConfig? = state.controlConfig,
        fullscreenManager: FullscreenManager? = state.fullscreenManager,
        playbackState: Ixrilio.State = state.playbackState,
        currentActivity: Activity? = state.currentActivity,
        stoppedByPip: Boolean = state.stoppedByPip,
    )
}
