package com.ixrilio.android.player

/**
 * Shared contract for the fragment and the component that hosts the player view and its
 * orientation handling.
 */
interface IxrilioHost {
    val player: Ixrilio
    val playerView: IxrilioView

    /**
     * For controlling player fullscreen when device's rotates to landscape.
     *
     * @param forceFullscreenOnLandscape
     * `true` if you want the player to enter fullscreen when device's rotates to landscape, `false` if you don't.
     */
    fun setForceFullscreenOnLandscape(forceFullscreenOnLandscape: Boolean)
}
