package com.ixrilio.android.player.event.listener

/**
 * Common type of every player event listener. A listener is registered once as an EventListener
 * and receives the event kinds whose On*Listener interfaces it implements.
 */
interface EventListener
