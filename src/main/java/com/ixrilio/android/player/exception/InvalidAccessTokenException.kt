package com.ixrilio.android.player.exception

/**
 * Thrown when the access token is missing, malformed or refused by the platform.
 */
class InvalidAccessTokenException(message: String) : Exception(message)
