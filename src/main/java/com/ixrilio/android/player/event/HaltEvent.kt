package com.ixrilio.android.player.event

import com.ixrilio.android.player.Ixrilio

/**
 * Indicates that the player has halted.
 *
 * @param previousState The player state before the halt.
 */
class HaltEvent(val previousState: Ixrilio.State) : IxrilioEvent(System.currentTimeMillis())
