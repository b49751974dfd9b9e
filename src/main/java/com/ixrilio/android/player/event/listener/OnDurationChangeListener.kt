/*
 * Defines an EventListener callback that is handed a DurationChangeEvent through onDurationChange.
 */
package com.ixrilio.android.player.event.listener

import com.ixrilio.android.player.event.DurationChangeEvent

interface OnDurationChangeListener : EventListener {
    fun onDurationChange(event: DurationChangeEvent)
}
