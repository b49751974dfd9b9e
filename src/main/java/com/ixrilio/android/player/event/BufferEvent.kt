package com.ixrilio.android.player.event

import com.ixrilio.android.player.Ixrilio

/**
 * Indicates that the player has buffering.
 *
 * @param previousState The player state before this one.
 */
class BufferEvent(val previousState: Ixrilio.State) : IxrilioEvent(System.currentTimeMillis())
