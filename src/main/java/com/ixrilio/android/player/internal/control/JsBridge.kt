package com.ixrilio.android.player.internal.control

import android.webkit.JavascriptInterface
import com.ixrilio.android.player.internal.control.PlaybackEvents.Control
import com.ixrilio.android.player.internal.utils.Logger

/**
 * A class as a bridge between javascript and kotlin inside the web view.
 * Receives javascript's onControlEvent calls and passes them on as a Control event.
 */
internal class JsBridge(private val listener: ControlListener) {

    @JavascriptInterface
    fun onControlEvent(event: String, arg1: String?, arg2: String?, arg3: String?) {
        Logger.log("JsBridge", "ControlEvent: $event value: $arg1")
        // Unrecognised event names are dropped silently.
        Control.ControlType.fromValue(event)?.let {
            listener.onControlEvent(Control(type = it, arg = arg1))
        }
    }

    interface ControlListener {
        fun onControlEvent(event: Control)
    }

}
