package com.ixrilio.android.player.event

/**
 * Indicates if media is live or not.
 */
class LiveEvent(val isLive: Boolean) : IxrilioEvent(System.currentTimeMillis())
