/*
 * Turns raw sensor angles into three coarse rotation codes and reports each change to one
 * registered listener. onOrientationChanged accepts at most one reading per MIN_INTERVAL_MS,
 * classifies it, and calls the listener only when the code differs from the stored rotation.
 * getDisplayRotation maps the current display rotation onto the same codes.
 */
package com.ixrilio.android.player.internal.fullscreen

import android.app.Activity
import android.content.Context
import android.os.Build
import android.view.Display
import android.view.OrientationEventListener
import android.view.Surface

internal class OrientationListener(context: Context) : OrientationEventListener(context) {
    private var lastChangeTimeMillis: Long = 0L
    /**
     * Starts as unknown, so the first accepted reading always reaches the listener, since
     * classification never yields ORIENTATION_UNKNOWN.
     */
    private var rotation: Int = ORIENTATION_UNKNOWN
    private var rotationListener: OnRotationListener? = null

    interface OnRotationListener {
        fun onRotationChanged(newRotation: Int)
    }

    override fun onOrientationChanged(angle: Int) {
        val currentTimeMillis = System.currentTimeMillis()
        // A reading counts only if more than 1000 ms have passed since the last accepted one;
        // unknown angles are dropped without resetting the timer.
        if (angle != ORIENTATION_UNKNOWN && lastChangeTimeMillis + MIN_INTERVAL_MS < currentTimeMillis) {
            // Update last change time
            lastChangeTimeMillis = currentTimeMillis

            // Convert angle
            // Near 180 the device is upside down in portrait, which counts as portrait.
            val newRotation = if (angle > 45 && angle < 315 && (angle < 135 || angle > 225)) {
                // For example, 90 gives landscape left and 270 gives landscape right, while 30 or
                // 180 fall to portrait.
                if (angle < 180) {
                    ORIENTATION_LANDSCAPE_LEFT
                } else {
                    ORIENTATION_LANDSCAPE_RIGHT
                }
            } else {
                ORIENTATION_PORTRAIT
            }

            // Update vars
            if (newRotation != rotation) {
                rotation = newRotation

                // Send event
                rotationListener?.onRotationChanged(newRotation)
            }
        }
    }

    fun setRotationListener(listener: OnRotationListener) {
        rotationListener = listener
    }

    companion object {
        private const val MIN_INTERVAL_MS = 1_000
        const val ORIENTATION_UNKNOWN = -1
        const val ORIENTATION_PORTRAIT = 0
        const val ORIENTATION_LANDSCAPE_RIGHT = 1
        const val ORIENTATION_LANDSCAPE_LEFT = 2

        fun getDisplayRotation(context: Context): Int {
            // Throws ClassCastException when the context is not an Activity.
            val activity = context as Activity
            val display: Display? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                activity.display
            } else {
                activity.windowManager?.defaultDisplay
            }
            // A null display, ROTATION_0 or ROTATION_180 all map to portrait.
            return when (display?.rotation) {
                Surface.ROTATION_90 -> {
                    ORIENTATION_LANDSCAPE_RIGHT
                }
                Surface.ROTATION_270 -> {
                    ORIENTATION_LANDSCAPE_LEFT
                }
                else -> {
                    ORIENTATION_PORTRAIT
                }
            }
        }
    }
}
