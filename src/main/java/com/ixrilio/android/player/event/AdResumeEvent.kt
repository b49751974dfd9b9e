package com.ixrilio.android.player.event

import com.ixrilio.android.player.media.ad.AdType

/**
 * Indicates that the ad has been resumed.
 */
class AdResumeEvent(var adType: AdType) : IxrilioEvent(System.currentTimeMillis()) {
    /**
     * Creates an instance.
     */
    @Deprecated("Use the constructor with adType parameter", ReplaceWith("AdResumeEvent(adType)"))
    constructor() : this(AdType.UNKNOWN)
}
