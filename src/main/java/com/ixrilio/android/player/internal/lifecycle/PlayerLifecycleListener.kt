/*
 * Callbacks an implementer receives for start, resume, pause, stop and destroy events.
 */
package com.ixrilio.android.player.internal.lifecycle

public interface PlayerLifecycleListener {
    public fun onDestroy()
    public fun onPause()
    public fun onResume()
    public fun onStart()
    public fun onStop()
}
