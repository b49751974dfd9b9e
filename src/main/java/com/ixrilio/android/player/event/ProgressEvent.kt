package com.ixrilio.android.player.event

/**
 * Indicates progress of the media.
 * @param progress The duration which is already played.
 */
class ProgressEvent(val progress: Long) : IxrilioEvent(System.currentTimeMillis())
