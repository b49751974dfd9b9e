package garsatix.com.gp

import android.app.PendingIntent
import android.content.Intent
import android.view.View
import androidx.media3.session.MediaSession
import com.ixrilio.android.player.Ixrilio
import com.ixrilio.android.player.event.ErrorEvent
import com.ixrilio.android.player.event.listener.OnErrorListener
import com.ixrilio.android.player.exception.InvalidAccessTokenException
import garsatix.com.gp.Host.field
import garsatix.com.gp.Host.loadClip
import garsatix.com.gp.Host.playerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 13: the session and the host's lifecycle, behind the licence check. */
@RunWith(RobolectricTestRunner::class)
class SessionLifecycleTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Stops the session services after each test, so no session outlives the test that started it.
     */
    @After
    fun stopSession() = Host.stopSessionServices()

    @Test
    fun theNotificationTapIntentReachesTheSession() {
        val view = Host.startApp(useControls = false).get().playerView()
        // From Android 12 a PendingIntent must name its mutability; this same object is later
        // compared with the session's activity.
        val tap = PendingIntent.getActivity(context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        view.ixrilio.setMediaNotificationTapIntent(tap)
        val session = field<MediaSession>(Host.sessionService(), "mediaSession")
        // The intent reaches the session asynchronously, so the check waits for it.
        assertTrue(Host.idleUntil { session.sessionActivity == tap })
    }

    @Test
    fun pictureInPictureHidesTheControlsAClosedWindowStopsAndResumeRestores() {
        val app = Host.startApp(useControls = false)
        val view = app.get().playerView()
        val controls = field<View>(view, "playerControlView")
        val refusals = mutableListOf<ErrorEvent>()
        view.ixrilio.addEventListener(object : OnErrorListener {
            override fun onError(event: ErrorEvent) { if (event.error is InvalidAccessTokenException) refusals += event }
        })
        // Without this, stopping the host below would pause playback, and the in-window check
        // could not pass.
        view.ixrilio.setShouldPauseOnBackground(false)
        view.loadClip()
        view.ixrilio.play()
        assertTrue(Host.idleUntil { Host.sessionPlayer().isPlaying })

        view.ixrilio.onPictureInPictureModeChanged(true)
        assertEquals(View.GONE, controls.visibility)
        app.pause().stop()
        assertTrue("playing on in the window", Host.sessionPlayer().isPlaying)
        view.ixrilio.onPictureInPictureModeChanged(false)
        // Leaving picture-in-picture while the host is stopped stands for a closed window, which
        // halts playback.
        assertTrue(Host.idleUntil { view.ixrilio.playbackState == Ixrilio.State.HALTED })

        app.start().resume()
        // The licence check refuses here, so each restore of the last media adds one refusal.
        assertTrue("the last media is restored through the licence check", Host.idleUntil { refusals.isNotEmpty() })
        // Lets late refusals land before counting, or the second count could grow because of the
        // first restore.
        Host.settle()
        val restored = refusals.size
        app.pause().resume()
        Host.settle()
        assertEquals("restored once", restored, refusals.size)
    }

    @Test
    fun theHostsLifecyclePausesOnBackgroundAndReleasesOnDestroy() {
        val app = Host.startApp()
        val appView = app.get().playerView()
        appView.loadClip()
        appView.ixrilio.play()
        assertTrue(Host.idleUntil { Host.sessionPlayer().playWhenReady })
        app.pause()
        assertTrue("PlayerFragment hands its pause on", Host.idleUntil { !Host.sessionPlayer().playWhenReady })
        app.resume()
        Host.stopSessionServices()

        val (activity, fragment) = Host.startSupportFragment()
        Host.run { fragment.playerView.loadClip() }
        fragment.player.play()
        assertTrue(Host.idleUntil { Host.sessionPlayer().playWhenReady })

        shadowOf(context).clearStartedServices()
        // commitNow runs the removal and the fragment's teardown before returning, so these checks
        // need no idling.
        activity.supportFragmentManager.beginTransaction().remove(fragment).commitNow()
        assertFalse("paused through IxrilioLifecycleObserver", Host.sessionPlayer().playWhenReady)
        assertEquals(
            "released through IxrilioLifecycleObserver",
            "com.ixrilio.android.player.internal.service.IxrilioService",
            shadowOf(context).nextStoppedService.component!!.className
        )
    }
}
