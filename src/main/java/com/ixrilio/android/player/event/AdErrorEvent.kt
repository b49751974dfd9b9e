package com.ixrilio.android.player.event

import com.google.ads.interactivemedia.v3.api.AdError

/**
 * Indicates that an ad failed, with a message for the user.
 */
class AdErrorEvent(val error: AdError, val localizedMessage: String) : IxrilioEvent(System.currentTimeMillis())
