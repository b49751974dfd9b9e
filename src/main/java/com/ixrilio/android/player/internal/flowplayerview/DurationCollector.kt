/*
 * Wraps each collected duration in a DurationChangeEvent and passes it to the dispatcher, with no
 * filtering and no stored state.
 */
package com.ixrilio.android.player.internal.flowplayerview

import com.ixrilio.android.player.event.DurationChangeEvent
import com.ixrilio.android.player.internal.event.handler.EventDispatcher
import kotlinx.coroutines.flow.FlowCollector

internal class DurationCollector(private val eventHandler: EventDispatcher) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        eventHandler.onDurationChange(DurationChangeEvent(value))
    }
}
