package com.ixrilio.android.player.event

/**
 * Indicates that an ad break has started and the content is paused.
 */
class AdBreakStartEvent : IxrilioEvent(System.currentTimeMillis())
