package com.ixrilio.android.player.fullscreen

/**
 * Shows the player in fullscreen and back. The player uses its own manager unless the host sets
 * one with Ixrilio.setFullscreenManager.
 */
interface FullscreenManager {
    /**
     * A manager set by the host replaces the player's own for both entering and exiting.
     */
    fun enterFullscreen()
    fun exitFullscreen()
}
