/*
 * Maps an IMA ad to an AdType by its pod's time offset: 0 gives pre-roll, -1 gives post-roll, and
 * any other value gives mid-roll.
 */
package com.ixrilio.android.player.extensions

import com.ixrilio.android.player.media.ad.AdType
import com.google.ads.interactivemedia.v3.api.Ad

/**
 * Extension function to map from [Ad] to [AdType]
 */
fun Ad.toAdType(): AdType {
    return when (adPodInfo.timeOffset) {
        0.0 -> AdType.PRE_ROLL
        -1.0 -> AdType.POST_ROLL
        else -> AdType.MID_ROLL.apply {
            // Keeps the pod offset on the returned MID_ROLL value, for example 30.0 for a pod
            // scheduled 30 seconds into the content.
            setMidRollOffset(adPodInfo.timeOffset)
        }
    }
}
