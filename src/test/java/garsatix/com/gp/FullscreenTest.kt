/*
 * Tests fullscreen on the player view in four setups: the library's default manager, which moves
 * the view into a dialog, orientation control, a host-supplied FullscreenManager, and the support
 * fragment, where rotation drives fullscreen. Each test starts its own app or fragment, and the
 * @After stops the session services. Fullscreen changes are made through the view's API or by
 * rotating the display. The checks look at the view's parent, the dialog, the action bar, listener
 * events and the activity's requested orientation.
 */
package garsatix.com.gp

import android.app.Dialog
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.view.OrientationEventListener
import android.view.Surface
import android.view.ViewGroup
import com.ixrilio.android.player.event.FullscreenEvent
import com.ixrilio.android.player.event.listener.OnFullscreenListener
import com.ixrilio.android.player.fullscreen.FullscreenManager
import com.ixrilio.android.player.internal.flowplayerview.IxrilioViewStateHolder
import garsatix.com.gp.Host.field
import garsatix.com.gp.Host.playerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplay

/** Job 9: fullscreen through the library's fullscreen manager or the host's own, and rotation. */
@RunWith(RobolectricTestRunner::class)
class FullscreenTest {
    @After
    fun stopSession() = Host.stopSessionServices()

    @Test
    fun setFullscreenMovesTheViewIntoAFullScreenDialogAndBack() {
        val activity = Host.startApp().get()
        val view = activity.playerView()
        val events = mutableListOf<Boolean>()
        view.ixrilio.addEventListener(object : OnFullscreenListener {
            override fun onFullscreen(event: FullscreenEvent) { events += event.isFullscreen }
        })
        val sheet = activity.findViewById<ViewGroup>(R.id.bottomSheet)
        // The view's position in the sheet is recorded so the tests can check it returns to the
        // same child index when fullscreen ends.
        val index = sheet.indexOfChild(view)

        view.ixrilio.setFullscreen(true)
        // The default manager is taken from the view-state holder, and its dialog member is read
        // so the test can see where the view went.
        val dialog = field<Dialog>(field<IxrilioViewStateHolder>(view, "viewState").get().fullscreenManager!!, "dialog")
        assertTrue(dialog.isShowing)
        // The view's root being the dialog's decor view shows it was moved into the dialog, and
        // the action bar is hidden while it is there.
        assertEquals(dialog.window!!.decorView, view.rootView)
        assertFalse(activity.supportActionBar!!.isShowing)

        view.ixrilio.setFullscreen(false)
        assertFalse(dialog.isShowing)
        assertEquals(index, sheet.indexOfChild(view))
        // The dialog is closed at once on exit, but the action bar's return is waited for through
        // Host.idleUntil.
        assertTrue(Host.idleUntil { activity.supportActionBar!!.isShowing })

        view.ixrilio.setFullscreen(true)
        // Back in the dialog also leaves fullscreen and puts the view back. The listener gets one
        // event per change, so four changes give true, false, true, false.
        dialog.onBackPressed()
        assertFalse(view.ixrilio.isFullscreen)
        assertEquals(index, sheet.indexOfChild(view))
        assertEquals(listOf(true, false, true, false), events)
    }

    @Test
    fun orientationControlAndAHostsOwnManager() {
        val activity = Host.startApp().get()
        val view = activity.playerView()
        // With orientation control on, entering requests sensor landscape and leaving requests
        // portrait.
        view.ixrilio.setFullscreenControlOrientation(true)
        view.ixrilio.setFullscreen(true)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        view.ixrilio.setFullscreen(false)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)

        val calls = mutableListOf<String>()
        // With a host manager set, setFullscreen only calls it, enter then exit, and the view
        // never leaves the bottom sheet.
        view.ixrilio.setFullscreenManager(object : FullscreenManager {
            override fun enterFullscreen() { calls += "enter" }
            override fun exitFullscreen() { calls += "exit" }
        })
        view.ixrilio.setFullscreen(true)
        view.ixrilio.setFullscreen(false)
        assertEquals(listOf("enter", "exit"), calls)
        assertEquals(activity.findViewById<ViewGroup>(R.id.bottomSheet), view.parent)
    }

    @Test
    fun theSupportFragmentTurnsRotationToLandscapeIntoFullscreen() {
        val (activity, fragment) = Host.startSupportFragment()

        // Sets the default display's rotation, then hands the fragment a copy of the current
        // configuration, as a configuration change would.
        fun rotate(rotation: Int) {
            shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(rotation)
            fragment.onConfigurationChanged(Configuration(activity.resources.configuration))
        }
        // A rotation of 90 enters fullscreen in LANDSCAPE, 0 leaves it in PORTRAIT, and 270
        // requests REVERSE_LANDSCAPE.
        rotate(Surface.ROTATION_90)
        assertTrue(fragment.player.isFullscreen)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        rotate(Surface.ROTATION_0)
        assertFalse(fragment.player.isFullscreen)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        rotate(Surface.ROTATION_270)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, activity.requestedOrientation)
        rotate(Surface.ROTATION_0)
        // The sensor: a device held upside down stays in portrait.
        field<OrientationEventListener>(field(fragment, "fragmentComponent"), "orientationListener").onOrientationChanged(180)
        assertFalse(fragment.player.isFullscreen)

        // With forcing turned off, a landscape rotation no longer enters fullscreen.
        fragment.setForceFullscreenOnLandscape(false)
        rotate(Surface.ROTATION_90)
        assertFalse(fragment.player.isFullscreen)
    }
}
