package com.ixrilio.android.player.internal.analytics.legacy

import com.ixrilio.android.player.internal.BasePlayer
import com.ixrilio.android.player.internal.analytics.legacy.model.EventName
import com.ixrilio.android.player.internal.analytics.legacy.model.LegacyAnalyticsEvent
import com.ixrilio.android.player.internal.analytics.util.ThreadSafeList
import com.ixrilio.android.player.internal.network.model.PlayerConfig
import com.ixrilio.android.player.internal.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * A queue service for analytics events.
 * Dispatches when scope is ready, retries on network failures.
 */
class LegacyAnalyticsService (
    private val eventSender: LegacyEventSender,
    private var scope: CoroutineScope? = null
) {

    // last tracked media id per event name
    private val mediaIds: MutableMap<EventName, String> = mutableMapOf()

    // pending event queue
    private val queue = ThreadSafeList<LegacyAnalyticsEvent>()

    // events to deduplicate
    private val dedupEventTypes = listOf(
        EventName.DISPLAY,
        EventName.VIEW
    )

    /**
     * Reset state; flush pending queue (retries per-event).
     */
    fun reset() {
        // Clearing first lets the same media fire DISPLAY and VIEW again after a reset.
        mediaIds.clear()
        flushQueue()
    }

    /**
     * Set the analytics scope.
     */
    fun setScope(scope: CoroutineScope?) {
        this.scope = scope
    }

    /**
     * Build and enqueue an event; dispatches immediately if scope active.
     */
    fun trackEvent(eventName: EventName, player: BasePlayer<*>, config: PlayerConfig) {
        // skip duplicates for the same media
        val eventMediaId = config.metadata?.mediaId ?: ""
        if (!shouldTrack(eventName, eventMediaId)) {
            Logger.log("LegacyAnalyticsService", "Not tracking duplicate event")
            return
        }
        val event = LegacyAnalyticsEvent(eventName, player, config)

        // record event info
        mediaIds[eventName] = eventMediaId
        enqueueEvent(event)
    }

    /**
     * Enqueue a pre-built event; dispatches immediately if scope active.
     */
    private fun enqueueEvent(event: LegacyAnalyticsEvent) {
        // Add event to queue and flush if scope is active
        queue.add(event)

        // Copied to a local so the null and active checks and the flush see one value even if
        // setScope runs meanwhile.
        val scope = scope
        if (scope != null && scope.isActive) {
            flushQueue()
        } else {
            Logger.log("LegacyAnalyticsService", "CoroutineScope not ready, events will be sent later")
        }
    }

    /**
     * Drain the queue and launch a send for each event on the current scope.
     */
    private fun flushQueue() {
        // Draining before launching means each event is launched once, even if a later flush
        // happens while sends are still running.
        queue.drain().forEach { event ->
            Logger.log("LegacyAnalyticsService", "Sending legacy event: ${event.name}")
            // With a null scope the drained events are discarded rather than kept, so a reset
            // without a scope loses pending events.
            scope?.launch {
                sendWithRetry(event)
            }
        }
    }

    /**
     * Send with exponential backoff up to maxRetryCount attempts.
     */
    private suspend fun sendWithRetry(event: LegacyAnalyticsEvent, maxRetryCount: Int = 3) {
        // Waits go 500, 1000, 2000 ms for three attempts; a wait also follows the last failure,
        // and after that the event is dropped.
        var initialDelay = 500L

        repeat(maxRetryCount) { attempt ->
            Logger.log("LegacyAnalyticsService", "Network attempt number ${attempt + 1} for event: ${event.name}")
            val success = eventSender.send(event)
            if (success) return

            delay(initialDelay)
            initialDelay *= 2
        }
    }

    /**
     * Decide whether this event should be tracked given dedup rules.
     */
    private fun shouldTrack (eventName: EventName, newMediaId: String?): Boolean {
        // Non-dedup types always pass; DISPLAY and VIEW pass only when no id is stored yet or the
        // media id differs from the last one tracked.
        return !dedupEventTypes.contains(eventName)
            || mediaIds[eventName] == null
            || mediaIds[eventName] != newMediaId
    }
}
