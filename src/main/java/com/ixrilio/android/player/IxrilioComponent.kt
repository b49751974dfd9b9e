/*
 * Builds one IxrilioView and one OrientationListener for a context and serves them to hosts as an
 * IxrilioHost. createView sizes the view to fill its parent, makes this component the rotation
 * listener and applies the current rotation at once. After that, each rotation callback turns
 * landscape into fullscreen and portrait back into windowed mode, as long as
 * forceFullscreenOnLandscape stays true.
 */
package com.ixrilio.android.player

import android.content.Context
import android.content.pm.ActivityInfo
import android.view.View
import android.view.ViewGroup
import com.ixrilio.android.player.internal.fullscreen.OrientationListener

/**
 * Owns the IxrilioView and an OrientationListener, and maps display rotation to fullscreen
 * requests. The host must call enableOrientation and disableOrientation in step with its own
 * lifecycle.
 */
class IxrilioComponent(context: Context) : IxrilioHost, OrientationListener.OnRotationListener {
    private val ixrilioView: IxrilioView
    private val orientationListener: OrientationListener
    /**
     * Defaults to true, so a new component follows rotation until a host turns this off. Setting
     * it to false leaves the current fullscreen state unchanged and only stops later rotations
     * from changing it.
     */
    private var forceFullscreenOnLandscape = true

    init {
        ixrilioView = IxrilioView(context)
        orientationListener = OrientationListener(context)
    }

    override val player: Ixrilio
        get() = ixrilioView.ixrilio

    override val playerView: IxrilioView
        get() = ixrilioView

    fun disableOrientation() {
        orientationListener.disable()
    }

    override fun setForceFullscreenOnLandscape(forceFullscreenOnLandscape: Boolean) {
        this.forceFullscreenOnLandscape = forceFullscreenOnLandscape
    }

    fun enableOrientation() {
        orientationListener.enable()
    }

    /**
     * Reads the display rotation now and runs it through the same mapping as a sensor callback, so
     * fullscreen matches the screen without waiting for the device to turn.
     */
    fun refreshFullscreen() {
        onRotationChanged(OrientationListener.getDisplayRotation(ixrilioView.context))
    }

    fun createView(): View {
        ixrilioView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // Registering here means rotation callbacks reach this component only once the view has
        // been created.
        orientationListener.setRotationListener(this@IxrilioComponent)
        refreshFullscreen()
        return ixrilioView
    }

    override fun onRotationChanged(newRotation: Int) {
        if (!forceFullscreenOnLandscape) {
            return
        }
        // Any other value falls through unhandled and leaves the fullscreen state as it is.
        when (newRotation) {
            OrientationListener.ORIENTATION_LANDSCAPE_RIGHT ->                 // Landscape
                player.setFullscreen(true, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)

            OrientationListener.ORIENTATION_LANDSCAPE_LEFT ->                 // Reverse landscape
                player.setFullscreen(true, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)

            OrientationListener.ORIENTATION_PORTRAIT ->                 // Portrait orientation
                player.setFullscreen(false, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        }
    }

    /**
     * create only invokes the factory and returns its result; newInstance passes a constructor
     * reference, which gives the same result as calling the constructor.
     */
    companion object ComponentFactory {
        fun <T> create(factory: () -> T): T {
            return factory.invoke()
        }
    }
}
