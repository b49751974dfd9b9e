/*
 * Puts an IxrilioComponent inside an AndroidX fragment and forwards the player, the view and the
 * landscape setting to it. The component is built in onAttach, so these members can only be used
 * after attach; touching the lateinit field earlier throws. Orientation tracking follows onResume
 * and onPause, a configuration change reapplies fullscreen for the current rotation, and
 * picture-in-picture changes are passed to the player.
 */
package com.ixrilio.android.player

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.ixrilio.android.player.lifecycle.IxrilioLifecycleObserver

class IxrilioSupportFragment : Fragment(), IxrilioHost {
    private lateinit var fragmentComponent: IxrilioComponent

    override val player: Ixrilio
        get() = fragmentComponent.player

    override val playerView: IxrilioView
        get() = fragmentComponent.playerView

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The component needs a context, so it is created on attach, which comes before onCreate
        // and onCreateView.
        fragmentComponent = IxrilioComponent(context)
    }

    override fun setForceFullscreenOnLandscape(forceFullscreenOnLandscape: Boolean) {
        fragmentComponent.setForceFullscreenOnLandscape(forceFullscreenOnLandscape)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Re-apply fullscreen for the current display rotation
        fragmentComponent.refreshFullscreen()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registers the fragment lifecycle, which drives the onPause, onResume and onDestroy
        // callbacks of IxrilioView through IxrilioLifecycleObserver.
        IxrilioLifecycleObserver.registerLifecycle(getLifecycle())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Returns the component's single IxrilioView, which is now sized to match its parent and
        // already set to the fullscreen state for the current rotation.
        return fragmentComponent.createView()
    }

    override fun onPause() {
        // Orientation tracking is turned off before the superclass pause and turned back on after
        // the superclass resume, so it only runs while the fragment is resumed.
        fragmentComponent.disableOrientation()
        super.onPause()
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode)
        fragmentComponent.player.onPictureInPictureModeChanged(isInPictureInPictureMode)
    }

    override fun onResume() {
        super.onResume()
        fragmentComponent.enableOrientation()
    }

    companion object {
        @JvmStatic
        fun newInstance(): IxrilioSupportFragment {
            return IxrilioComponent.create(::IxrilioSupportFragment)
        }
    }
}
