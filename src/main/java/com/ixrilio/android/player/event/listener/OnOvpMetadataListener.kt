package com.ixrilio.android.player.event.listener

import com.ixrilio.android.player.event.OvpMetadataEvent

/**
 * Listener for platform metadata; registered through the shared EventListener type like the other player event
 * listeners.
 */
interface OnOvpMetadataListener : EventListener {
    /**
     * Handles one platform metadata event sent to this registered listener.
     */
    fun onOvpMetadata(event: OvpMetadataEvent)
}
