package com.ixrilio.android.player.internal.player

import androidx.media3.ui.PlayerView
import com.ixrilio.android.player.internal.PlaybackController
import com.ixrilio.android.player.media.ExternalMedia
import java.io.IOException

/**
 * Interface defining the controls for the player.
 */
interface PlayerControls : PlaybackController {
    /**
     * Loads the given [media] into the player.
     */
    @Throws(IOException::class)
    fun loadMedia(media: ExternalMedia, playerView: PlayerView)

    /**
     * Gets the volume of the player.
     * @return The volume of the player.
     * @see setVolume
     */
    fun getVolume(): Float

    /**
     * Sets the volume of the player.
     * @param volume The volume to set.
     * @see getVolume
     */
    fun setVolume(volume: Float)

    /**
     * Mutes or unmutes the player.
     * @param state `true` to mute the player, `false` to unmute it.
     */
    fun mute(state: Boolean)

    /**
     * Adds a [VolumeChangeListener] to the player.
     * @param listener The listener to add.
     */
    fun addVolumeChangeListener(listener: VolumeChangeListener)

    /**
     * Removes a [VolumeChangeListener] from the player.
     * @param listener The listener to remove.
     */
    fun removeVolumeChangeListener(listener: VolumeChangeListener)

    /**
     * Listener for changes in the volume of the player.
     */
    fun interface VolumeChangeListener {
        /**
         * Called when the volume of the player changes.
         * @param volume The new volume of the player.
         */
        fun onVolumeChange(volume: Float)
    }
}
