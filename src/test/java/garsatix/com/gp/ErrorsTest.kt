/*
 * Checks how the player view reports and handles each kind of error. Each instance starts the app
 * with useControls = false and takes the player view. Its init registers one listener that puts
 * player errors and ad errors, in arrival order, into events. One test sends a failing load
 * through the session service, one calls the view's error handler with each error type, and one
 * reports a controls failure through the view's callback. The @After stops the session services.
 */
package garsatix.com.gp

import android.net.Uri
import android.view.View
import androidx.media3.common.PlaybackException
import com.google.ads.interactivemedia.v3.api.AdError
import com.ixrilio.android.player.Ixrilio
import com.ixrilio.android.player.event.ErrorEvent
import com.ixrilio.android.player.event.IxrilioEvent
import com.ixrilio.android.player.event.listener.OnAdErrorListener
import com.ixrilio.android.player.event.listener.OnErrorListener
import com.ixrilio.android.player.exception.BuiltInControlException
import com.ixrilio.android.player.exception.InvalidAccessTokenException
import com.ixrilio.android.player.exception.IxrilioConfigException
import com.ixrilio.android.player.internal.flowplayerview.ErrorHandler
import com.ixrilio.android.player.internal.flowplayerview.IxrilioViewStateHolder
import com.ixrilio.android.player.media.ExternalMedia
import garsatix.com.gp.Host.field
import garsatix.com.gp.Host.load
import garsatix.com.gp.Host.loadClip
import garsatix.com.gp.Host.playerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.ixrilio.android.player.event.AdErrorEvent as PlayerAdErrorEvent

/** Job 10: each error kind gives its own message and event, and leaves the player as its rule says. */
@RunWith(RobolectricTestRunner::class)
class ErrorsTest {
    private val view = Host.startApp(useControls = false).get().playerView()
    /**
     * Holds both event kinds, which share IxrilioEvent, so a test can check that exactly one event
     * of the right kind arrived.
     */
    private val events = mutableListOf<IxrilioEvent>()

    init {
        view.ixrilio.addEventListener(object : OnErrorListener, OnAdErrorListener {
            override fun onError(event: ErrorEvent) { events += event }
            override fun onAdError(event: PlayerAdErrorEvent) { events += event }
        })
    }

    @After
    fun stopSession() = Host.stopSessionServices()

    @Test
    fun aPlayerErrorInTheServiceReachesTheViewsListeners() {
        // The file URI names a path that does not exist. The playback failure must arrive here as
        // one ErrorEvent wrapping a PlaybackException, with the player left IDLE.
        view.load(ExternalMedia(Uri.fromFile(java.io.File("/nonexistent/clip.mp3")).toString()))
        assertTrue(Host.idleUntil { events.isNotEmpty() })
        val error = events.single() as ErrorEvent
        assertTrue(error.error is PlaybackException)
        assertEquals("The video could not be played.", error.localizedMessage)
        assertEquals(Ixrilio.State.IDLE, view.ixrilio.playbackState)
    }

    @Test
    fun eachErrorKindHasItsMessageAndAllButAdErrorsPutThePlayerInIdle() {
        // The handler, state holder and control view are read from the view's members by name, so
        // the handler can be driven without a real failure.
        val handler = field<ErrorHandler>(view, "errorHandler")
        val state = field<IxrilioViewStateHolder>(view, "viewState")
        val controls = field<View>(view, "playerControlView")
        // Each error is paired with the message users must see; an IllegalStateException, which is
        // none of the library's kinds, gets the generic one.
        val cases = listOf(
            AdError(AdError.AdErrorType.PLAY, AdError.AdErrorCode.UNKNOWN_ERROR, "x") to "The ad could not be played.",
            PlaybackException("x", null, PlaybackException.ERROR_CODE_IO_UNSPECIFIED) to "The video could not be played.",
            InvalidAccessTokenException("x") to "The access token is invalid.",
            IxrilioConfigException("x") to "The player configuration could not be loaded.",
            BuiltInControlException("x") to "The player controls could not be loaded.",
            IllegalStateException("x") to "Something went wrong."
        )
        for ((error, message) in cases) {
            // Every case starts from PLAYING with visible controls and no events. Ad errors must
            // leave PLAYING and arrive as ad error events, all other kinds set IDLE, and only
            // BuiltInControlException hides the controls.
            state.update(playbackState = Ixrilio.State.PLAYING)
            controls.visibility = View.VISIBLE
            events.clear()
            handler.handleError(error)
            val event = events.single()
            // The two event classes are separate, so the message is read through whichever class
            // arrived.
            assertEquals(message, if (event is ErrorEvent) event.localizedMessage else (event as PlayerAdErrorEvent).localizedMessage)
            assertEquals(error is AdError, event is PlayerAdErrorEvent)
            assertEquals(if (error is AdError) Ixrilio.State.PLAYING else Ixrilio.State.IDLE, view.ixrilio.playbackState)
            assertEquals(if (error is BuiltInControlException) View.GONE else View.VISIBLE, controls.visibility)
        }
    }

    @Test
    fun aControlsErrorStopsPlayback() {
        view.loadClip()
        view.ixrilio.play()
        assertTrue(Host.idleUntil { Host.sessionPlayer().isPlaying })
        // Through the view's control-error callback, playback must end in HALTED, whereas
        // handleError with the same exception type gave IDLE in the test above.
        view.onPlayerControlError(BuiltInControlException("page failed"))
        assertTrue(Host.idleUntil { view.ixrilio.playbackState == Ixrilio.State.HALTED })
        assertEquals("The player controls could not be loaded.", (events.single() as ErrorEvent).localizedMessage)
    }
}
