package com.ixrilio.android.player.exception

/**
 * Thrown when the player config can't be fetched from the platform or holds no media; [cause] is
 * the failure behind it, where there is one.
 */
class IxrilioConfigException(message: String, cause: Throwable? = null) : Exception(message, cause)
