package com.ixrilio.android.player.internal.flowplayerview

import android.app.Activity
import android.view.View
import com.ixrilio.android.player.Ixrilio
import com.ixrilio.android.player.control.PlayerControlConfig
import com.ixrilio.android.player.fullscreen.FullscreenManager
import com.ixrilio.android.player.media.ExternalMedia

/**
 * Centralized state container for [IxrilioView].
 */
internal data class IxrilioViewState(
    // Autoplay / use-controls
    val autoStart: Boolean = false,
    val isFullscreen: Boolean = false,
    val useControls: Boolean = true,

    val shouldPauseOnBackground: Boolean = true,
    val controlsVisibility: Int = View.VISIBLE,
    val isFullscreenControlOrientation: Boolean = false,
    val lastForegroundPlaybackState: Ixrilio.State = Ixrilio.State.IDLE,
    val lastKnownDuration: Long = 0L,
    val lastKnownProgress: Long = 0L,

    val media: ExternalMedia? = null,
    val controlConfig: PlayerControlConfig? = null,
    val fullscreenManager: FullscreenManager? = null,
    val playbackState: Ixrilio.State = Ixrilio.State.IDLE,
    val currentActivity: Activity? = null,
    val stoppedByPip: Boolean = false,
)
