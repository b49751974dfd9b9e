package com.ixrilio.android.player.internal.utils

import android.util.Log

/**
 * The player's debug log.
 */
internal object Logger {
    fun log(tag: String, message: String) {
        // Every message is written at debug level, whatever the build type.
        Log.d(tag, message)
    }
}
