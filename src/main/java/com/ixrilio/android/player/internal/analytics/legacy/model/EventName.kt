package com.ixrilio.android.player.internal.analytics.legacy.model

/**
 * Definition for internal analytics event names.
 */
enum class EventName {
    /**
     * The lowercase constant name becomes the event's name field, so renaming a constant changes
     * the sent name.
     */
    DISPLAY,
    VIEW
}
