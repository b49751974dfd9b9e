package com.ixrilio.android.player.event

import com.ixrilio.android.player.Ixrilio

/**
 * Indicates that the player has become idle.
 *
 * @param previousState The player state before this one.
 */
class IdleEvent(val previousState: Ixrilio.State) : IxrilioEvent(System.currentTimeMillis())
