/*
 * First-in, first-out holder of player events: poll removes the oldest and throws when empty, so
 * check isEmpty first.
 */
package com.ixrilio.android.player.internal.control

internal class EventQueue {
    private val events: MutableList<PlaybackEvents.PlayerEvent> = mutableListOf()

    fun push(element: PlaybackEvents.PlayerEvent) {
        events.add(element)
    }

    fun isEmpty(): Boolean {
        return events.isEmpty()
    }

    fun poll(): PlaybackEvents.PlayerEvent {
        return events.removeAt(0)
    }
}
