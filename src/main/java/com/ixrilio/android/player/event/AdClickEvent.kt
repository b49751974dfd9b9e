package com.ixrilio.android.player.event

import com.ixrilio.android.player.media.ad.AdType

/**
 * Indicates that the ad has been clicked.
 */
class AdClickEvent(var adType: AdType) : IxrilioEvent(System.currentTimeMillis()) {
    /**
     * Creates an instance.
     */
    @Deprecated("Use the constructor with adType parameter", ReplaceWith("AdClickEvent(adType)"))
    constructor() : this(AdType.UNKNOWN)
}
