/*
 * Converts the integer playback codes 0 to 4 into Ixrilio.State values. Any other code throws
 * IllegalStateException instead of falling back to a default state.
 */
package com.ixrilio.android.player.internal.state

import com.ixrilio.android.player.Ixrilio

internal object MediaPlayerStateMapper {

    // 0 idle, 1 buffering, 2 playing, 3 paused, 4 completed
    fun mapMediaPlayerState(mediaPlayerState: Int): Ixrilio.State {
        return when (mediaPlayerState) {
            0 -> Ixrilio.State.IDLE
            1 -> Ixrilio.State.BUFFERING
            2 -> Ixrilio.State.PLAYING
            3 -> Ixrilio.State.PAUSED
            4 -> Ixrilio.State.COMPLETED
            else -> throw IllegalStateException("Unknown MediaPlayer state!")
        }
    }
}
