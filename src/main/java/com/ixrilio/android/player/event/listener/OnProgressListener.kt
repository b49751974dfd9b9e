/*
 * Defines an EventListener callback that is handed a ProgressEvent through onProgressChange.
 */
package com.ixrilio.android.player.event.listener

import com.ixrilio.android.player.event.ProgressEvent

interface OnProgressListener : EventListener {
    fun onProgressChange(event: ProgressEvent)
}
