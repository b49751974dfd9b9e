/*
 * Mutable list whose every operation locks on the instance, so producers can add while another
 * thread drains.
 */
package com.ixrilio.android.player.internal.analytics.util

internal class ThreadSafeList<T> {

    private val items = mutableListOf<T>()

    fun add(element: T) {
        synchronized(this) {
            items.add(element)
        }
    }

    fun size(): Int {
        synchronized(this) {
            return items.size
        }
    }

    fun addAll(elements: List<T>) {
        synchronized(this) {
            items.addAll(elements)
        }
    }

    /**
     * Copy and clear run under one lock, so no concurrent add is lost between them.
     */
    fun drain(): List<T> {
        synchronized(this) {
            val itemsCopy = items.toList()
            items.clear()
            return itemsCopy
        }
    }
}
