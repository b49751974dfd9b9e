// Stand-in for the IMA SDK's AdPodInfo (not served by the registry): where the ad's pod sits.
package com.google.ads.interactivemedia.v3.api;

public interface AdPodInfo {
    /** Seconds into the content: 0 for a pre-roll, -1 for a post-roll. */
    double getTimeOffset();

    double getMaxDuration();
}
