package com.ixrilio.android.player.internal.service

/**
 * Internal state of [IxrilioService]
 *
 * @param wasPlaybackStopped Whether the playback was stopped.
 */
internal data class IxrilioServiceState(var wasPlaybackStopped: Boolean = false)
