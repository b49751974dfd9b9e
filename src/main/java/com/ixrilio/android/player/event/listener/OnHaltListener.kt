/*
 * Defines an EventListener callback that is handed a HaltEvent through onHalt.
 */
package com.ixrilio.android.player.event.listener

import com.ixrilio.android.player.event.HaltEvent

interface OnHaltListener : EventListener {
    fun onHalt(event: HaltEvent)
}
