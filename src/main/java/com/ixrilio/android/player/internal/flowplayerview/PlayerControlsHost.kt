package com.ixrilio.android.player.internal.flowplayerview

/**
 * Host of the player controls, used by [AdEventForwarder] to show and hide them.
 */
internal interface PlayerControlsHost {
    /**
     * Called on ad pause and when content resumes.
     */
    fun showControls()
    fun hideControls()
    fun attachControls()
    fun detachControls()
}
