package com.ixrilio.android.player.exception

/**
 * Thrown when the player config can't be fetched from the platform or holds no media.
 */
class IxrilioConfigException(message: String) : Exception(message)
