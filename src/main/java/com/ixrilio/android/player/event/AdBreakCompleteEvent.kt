package com.ixrilio.android.player.event

/**
 * Indicates that an ad break has completed and the content resumes.
 */
class AdBreakCompleteEvent : IxrilioEvent(System.currentTimeMillis())
