/*
 * Defines a callback taking a LiveEvent; unlike the sibling listeners, it does not extend
 * EventListener.
 */
package com.ixrilio.android.player.event.listener

import com.ixrilio.android.player.event.LiveEvent

interface OnLiveStateListener {
    fun onLiveStateChange(event: LiveEvent)
}
