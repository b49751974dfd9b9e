package com.ixrilio.android.player.event

/**
 * Indicates that the player entered or left fullscreen.
 */
class FullscreenEvent(val isFullscreen: Boolean) : IxrilioEvent(System.currentTimeMillis())
