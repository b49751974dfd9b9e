/*
 * Wraps each collected position in a ProgressEvent for the dispatcher; PlaybackMonitor's polling
 * loop decides which positions arrive here.
 */
package com.ixrilio.android.player.internal.flowplayerview

import com.ixrilio.android.player.event.ProgressEvent
import com.ixrilio.android.player.internal.event.handler.EventDispatcher
import kotlinx.coroutines.flow.FlowCollector

internal class ProgressCollector(private val eventHandler: EventDispatcher) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        eventHandler.onProgressChange(ProgressEvent(value))
    }
}
