package com.ixrilio.android.player.event

/**
 * Indicates that the player was muted or unmuted.
 */
class MuteEvent(val isMuted: Boolean) : IxrilioEvent(System.currentTimeMillis())
