/*
 * A single shared observer that passes an Android Lifecycle's start, resume, pause, stop and
 * destroy callbacks to the one PlayerLifecycleListener most recently registered. If no listener is
 * registered, the events are dropped.
 */
package com.ixrilio.android.player.lifecycle

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.ixrilio.android.player.internal.lifecycle.PlayerLifecycleListener

object IxrilioLifecycleObserver : DefaultLifecycleObserver {

    private var listener: PlayerLifecycleListener? = null

    @JvmStatic
    fun registerLifecycle(lifecycle: Lifecycle) {
        // Removing before adding means that repeated calls for the same lifecycle leave exactly
        // one registration of this observer.
        lifecycle.removeObserver(this)
        lifecycle.addObserver(this)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        listener?.onDestroy()
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
        listener?.onPause()
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        listener?.onResume()
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        listener?.onStart()
    }

    override fun onStop(owner: LifecycleOwner) {
        // Unlike the other callbacks, onStop notifies the listener before the superclass call.
        listener?.onStop()
        super.onStop(owner)
    }

    internal fun registerListener(listener: PlayerLifecycleListener) {
        // Replaces any earlier listener, since only one is held.
        this.listener = listener
    }
}
