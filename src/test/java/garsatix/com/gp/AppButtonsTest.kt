/*
 * Tests the player screen's own image buttons (play/pause, sound, fullscreen and exit) with the
 * app started under Robolectric and, where a test needs it, a clip loaded. Each test instance
 * starts the app in its field initialisers and takes the activity and its player view. The @After
 * stops the session services, so the next test starts without a running session. After each press
 * the test waits through Host.idleUntil, because the player state and the icons change only after
 * later looper work. The assertions then compare the player's state with the button's drawable
 * resource id.
 */
package garsatix.com.gp

import android.content.pm.ActivityInfo
import android.view.View
import android.widget.ImageButton
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.ixrilio.android.player.Ixrilio
import garsatix.com.gp.Host.field
import garsatix.com.gp.Host.loadClip
import garsatix.com.gp.Host.mediaControllerPlayer
import garsatix.com.gp.Host.playerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 2: the app's own buttons, behind the licence check with a media loaded into the session. */
@RunWith(RobolectricTestRunner::class)
class AppButtonsTest {
    /**
     * Initialisers run in declaration order, so the app is started before activity and view are
     * read, and sessionPlayer further down is taken only after the start.
     */
    private val app = Host.startApp()
    private val activity = app.get()
    private val view = activity.playerView()

    @After
    fun stopSession() = Host.stopSessionServices()

    private fun button(id: Int) = activity.findViewById<ImageButton>(id)

    /**
     * Reads the resource id Robolectric recorded when the button's current drawable was created,
     * so icon checks compare ids such as R.drawable.ic_pause rather than drawable objects.
     */
    private fun icon(id: Int) = shadowOf(button(id).drawable).createdFromResId

    private val sessionPlayer = Host.sessionPlayer()

    @Test
    fun playPauseActsOnlyInPausedPlayingOrBufferingAndItsIconFollowsThePlayer() {
        // With nothing loaded the player is IDLE, and a press must not set playWhenReady within
        // the 1000 bound: assertFalse expects the wait to run out.
        assertEquals(Ixrilio.State.IDLE, view.ixrilio.playbackState)
        button(R.id.button_togglePlay).performClick()
        assertFalse(Host.idleUntil(1000) { sessionPlayer.playWhenReady })

        // Once a clip is loaded the player settles in PAUSED. A press must then set playWhenReady
        // and switch the icon to ic_pause, and both are waited for in one condition.
        view.loadClip()
        assertTrue(Host.idleUntil { view.ixrilio.playbackState == Ixrilio.State.PAUSED })
        button(R.id.button_togglePlay).performClick()
        assertTrue(Host.idleUntil { sessionPlayer.playWhenReady && icon(R.id.button_togglePlay) == R.drawable.ic_pause })
        // The second press returns to PAUSED, clears playWhenReady and shows ic_play again, so the
        // icon always shows the opposite of the current state.
        button(R.id.button_togglePlay).performClick()
        assertTrue(Host.idleUntil { view.ixrilio.playbackState == Ixrilio.State.PAUSED })
        assertFalse(sessionPlayer.playWhenReady)
        assertEquals(R.drawable.ic_play, icon(R.id.button_togglePlay))
    }

    @Test
    fun muteTogglesThePlayersVolumeAndIcon() {
        view.loadClip()
        val player = view.mediaControllerPlayer()
        // The first press mutes (volume 0) and shows ic_sound_on. The second press restores volume
        // 1 and shows ic_sound_off, so this icon also names the other state.
        button(R.id.button_toggleSound).performClick()
        assertTrue(Host.idleUntil { player.getVolume() == 0f })
        assertEquals(R.drawable.ic_sound_on, icon(R.id.button_toggleSound))
        button(R.id.button_toggleSound).performClick()
        assertTrue(Host.idleUntil { player.getVolume() == 1f })
        assertEquals(R.drawable.ic_sound_off, icon(R.id.button_toggleSound))
    }

    @Test
    fun fullscreenShowsControlsAndLeavingItHidesThemAndLocksPortrait() {
        // Forcing the controls to GONE first means the VISIBLE check below can only pass if the
        // fullscreen press turned them on.
        val controls = field<View>(view, "playerControlView")
        controls.visibility = View.GONE
        button(R.id.button_fullscreen).performClick()
        assertTrue(view.ixrilio.isFullscreen)
        assertEquals(View.VISIBLE, controls.visibility)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, activity.requestedOrientation)

        // Fullscreen is left through the API rather than the button, and leaving it must hide the
        // controls again and lock the activity to portrait.
        view.ixrilio.setFullscreen(false)
        assertFalse(view.ixrilio.isFullscreen)
        assertEquals(View.GONE, controls.visibility)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
    }

    @Test
    fun exitButtonAndExitLayerHideTheSheetAndReleaseThePlayerOnce() {
        // Robolectric's shadow of the application records started and stopped services, which the
        // loop uses to count releases.
        val services = shadowOf(RuntimeEnvironment.getApplication())
        for (exit in listOf(R.id.button_exitPlayer, R.id.layer_exitPlayer)) {
            // The first round reuses the app from the initialiser. The second stops the session
            // services and starts a fresh app, so each exit path acts on a session of its own.
            val run = if (exit == R.id.button_exitPlayer) app else Host.run { stopSessionServices(); startApp() }
            val sheet = BottomSheetBehavior.from(run.get().findViewById<View>(R.id.bottomSheet))
            services.clearStartedServices()
            run.get().findViewById<View>(exit).performClick()
            assertTrue(Host.idleUntil { sheet.state == BottomSheetBehavior.STATE_HIDDEN })
            // The activity is run through pause, stop and destroy, and exactly one IxrilioService
            // stop must be recorded: the first nextStoppedService pops it, and the second
            // returning null shows there was no second stop.
            run.pause().stop().destroy()
            assertEquals("com.ixrilio.android.player.internal.service.IxrilioService", services.nextStoppedService.component!!.className)
            assertNull("released once", services.nextStoppedService)
        }
    }
}
