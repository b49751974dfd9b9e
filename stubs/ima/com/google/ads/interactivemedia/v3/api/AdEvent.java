// Stand-in for the IMA SDK's AdEvent (not served by the registry): the event types the player
// handles.
package com.google.ads.interactivemedia.v3.api;

public interface AdEvent {
    enum AdEventType {
        STARTED,
        PAUSED,
        RESUMED,
        CLICKED,
        SKIPPED,
        COMPLETED,
        CONTENT_PAUSE_REQUESTED,
        CONTENT_RESUME_REQUESTED,
        AD_PROGRESS
    }

    AdEventType getType();

    Ad getAd();

    interface AdEventListener {
        void onAdEvent(AdEvent event);
    }
}
