package com.ixrilio.android.player.event

/**
 * Indicates that the player failed, with a message for the user.
 */
class ErrorEvent(val error: Exception, val localizedMessage: String) : IxrilioEvent(System.currentTimeMillis())
