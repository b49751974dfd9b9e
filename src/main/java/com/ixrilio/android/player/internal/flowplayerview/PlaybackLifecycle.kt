/*
 * Teardown and PiP-restore hooks, implemented by IxrilioImpl.
 */
package com.ixrilio.android.player.internal.flowplayerview

internal interface PlaybackLifecycle {
    fun release()
    fun restoreAfterPip()
}
