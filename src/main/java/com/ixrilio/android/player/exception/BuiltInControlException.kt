package com.ixrilio.android.player.exception

/**
 * Thrown when the built-in web controls fail to load.
 */
class BuiltInControlException(message: String) : Exception(message)
