// Stand-in for the IMA SDK's Ad (not served by the registry): only what the player reads.
package com.google.ads.interactivemedia.v3.api;

public interface Ad {
    AdPodInfo getAdPodInfo();

    double getDuration();
}
