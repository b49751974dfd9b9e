/*
 * Lists the kinds of player events. Ordinals follow the declaration order, so reordering the
 * constants changes them.
 */
package com.ixrilio.android.player.internal.analytics.model

enum class PlayerEventType {
    ENDED,
    CAN_PLAY,
    ERROR,
    LOAD,
    METADATA,
    PAUSE,
    PLAYING,
    HALTED,
    WAITING,
    TIME_UPDATE,
    VOLUME_CHANGE,
    SEEKING,
    SEEKED,
    SOURCE,
    QUALITY_CHANGE,
    PROGRESS,
    DISPLAY,
    FULLSCREEN_ENTER,
    FULLSCREEN_EXIT,
    VISIBILITY_CHANGE
}
