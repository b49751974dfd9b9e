package com.ixrilio.android.player.event

import com.ixrilio.android.player.Ixrilio

/**
 * Indicates that the player has started playing.
 *
 * @param previousState The player state before this one.
 */
class PlayEvent(val previousState: Ixrilio.State) : IxrilioEvent(System.currentTimeMillis())
