package garsatix.com.gp

import android.net.Uri
import android.os.Bundle
import androidx.media3.common.C
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import com.ixrilio.android.player.Ixrilio
import com.ixrilio.android.player.event.DurationChangeEvent
import com.ixrilio.android.player.event.ErrorEvent
import com.ixrilio.android.player.event.HaltEvent
import com.ixrilio.android.player.event.IxrilioEvent
import com.ixrilio.android.player.event.PauseEvent
import com.ixrilio.android.player.event.PlayEvent
import com.ixrilio.android.player.event.ProgressEvent
import com.ixrilio.android.player.event.SpeedEvent
import com.ixrilio.android.player.event.listener.OnDurationChangeListener
import com.ixrilio.android.player.event.listener.OnErrorListener
import com.ixrilio.android.player.event.listener.OnHaltListener
import com.ixrilio.android.player.event.listener.OnPauseListener
import com.ixrilio.android.player.event.listener.OnPlayListener
import com.ixrilio.android.player.event.listener.OnProgressListener
import com.ixrilio.android.player.event.listener.OnSpeedListener
import com.ixrilio.android.player.exception.InvalidAccessTokenException
import com.ixrilio.android.player.media.ExternalMedia
import com.ixrilio.android.player.media.MediaMetadata
import com.ixrilio.android.player.media.Subtitle
import com.ixrilio.android.player.media.drm.DrmConfig
import garsatix.com.gp.Host.field
import garsatix.com.gp.Host.load
import garsatix.com.gp.Host.mediaControllerPlayer
import garsatix.com.gp.Host.playerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Job 4: playback through the session, behind the licence check. */
@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    /**
     * Built per test instance. The player is read after startApp bound the service, so it belongs
     * to this view's session.
     */
    private val view = Host.startApp(useControls = false).get().playerView()
    private val player = Host.sessionPlayer()

    @After
    fun stopSession() = Host.stopSessionServices()

    /** Records the events of the kinds it implements. */
    private class Recorder : OnPlayListener, OnPauseListener, OnHaltListener, OnDurationChangeListener,
        OnProgressListener, OnSpeedListener, OnErrorListener {
        val events = mutableListOf<IxrilioEvent>()
        override fun onPlay(event: PlayEvent) { events += event }
        override fun onPause(event: PauseEvent) { events += event }
        override fun onHalt(event: HaltEvent) { events += event }
        override fun onDurationChange(event: DurationChangeEvent) { events += event }
        override fun onProgressChange(event: ProgressEvent) { events += event }
        override fun onSpeed(event: SpeedEvent) { events += event }
        override fun onError(event: ErrorEvent) { events += event }
        // Events stay in arrival order, filtered to one kind.
        inline fun <reified T> of() = events.filterIsInstance<T>()
    }

    @Test
    fun mediaLoadedThroughTheSessionPlaysAndItsEventsReachTheListeners() {
        val all = Recorder().also { view.ixrilio.addEventListener(it) }
        // A listener of one kind must get exactly the pause events the full recorder got, in the
        // same order.
        val pausesOnly = object : OnPauseListener {
            val events = mutableListOf<PauseEvent>()
            override fun onPause(event: PauseEvent) { events += event }
        }
        view.ixrilio.addEventListener(pausesOnly)
        // One cue, enough for a subtitle track the item can list.
        val subtitles = File.createTempFile("captions", ".vtt").apply { writeText("WEBVTT\n\n00:00.000 --> 00:02.000\nHej\n") }
        view.load(ExternalMedia(
            Uri.fromFile(Host.clipFile(60)).toString(), "https://ads.example.com/vast",
            DrmConfig(DrmConfig.Scheme.WIDEVINE, "https://license.example.com/widevine"),
            MediaMetadata("Clip", null, null), arrayListOf(Subtitle("Svenska", Uri.fromFile(subtitles).toString()))
        ))
        // Loading stops in PAUSED; playback starts only with play().
        assertTrue(Host.idleUntil { view.ixrilio.playbackState == Ixrilio.State.PAUSED })
        // Checks that subtitles, DRM, ad tag and title reached the session's ExoPlayer item.
        val item = player.currentMediaItem!!.localConfiguration!!
        assertEquals("Svenska", item.subtitleConfigurations.single().label)
        assertEquals(C.WIDEVINE_UUID, item.drmConfiguration!!.scheme)
        assertEquals(Uri.parse("https://license.example.com/widevine"), item.drmConfiguration!!.licenseUri)
        assertEquals(Uri.parse("https://ads.example.com/vast"), item.adsConfiguration!!.adTagUri)
        assertEquals("Clip", player.mediaMetadata.title.toString())

        view.ixrilio.play()
        // Progress is in whole seconds.
        assertTrue(Host.idleUntil { all.of<ProgressEvent>().any { it.progress >= 2 } })
        // Duration is in seconds with integer division, e.g. 59,980 ms gives 59. Exactly one
        // change is sent.
        assertEquals(player.duration / 1000, all.of<DurationChangeEvent>().single().duration)
        assertEquals(Ixrilio.State.PAUSED, all.of<PlayEvent>().first().previousState)

        view.ixrilio.seek(30)
        view.ixrilio.setSpeed(1.5f)
        // seek takes seconds: 30 becomes 30,000 ms in ExoPlayer.
        assertTrue(Host.idleUntil { player.currentPosition >= 30_000 && player.playbackParameters.speed == 1.5f })
        assertEquals(1.5f, all.of<SpeedEvent>().single().speed)

        view.ixrilio.pause()
        assertTrue(Host.idleUntil { view.ixrilio.playbackState == Ixrilio.State.PAUSED })
        view.ixrilio.stop()
        assertTrue(Host.idleUntil { view.ixrilio.playbackState == Ixrilio.State.HALTED })
        // Stop after a pause halts from PAUSED, and only one halt event is sent.
        assertEquals(Ixrilio.State.PAUSED, all.of<HaltEvent>().single().previousState)
        assertEquals(all.of<PauseEvent>(), pausesOnly.events)
        val controller = field<MediaController>(view.mediaControllerPlayer(), "controller")
        // Sent straight through the controller to show the session answers the stop command
        // itself.
        val stop = controller.sendCustomCommand(SessionCommand("com.ixrilio.android.STOP", Bundle()), Bundle())
        assertTrue(Host.idleUntil { stop.isDone })
        assertEquals("the session handled the stop", SessionResult.RESULT_SUCCESS, stop.get().resultCode)

        // reload goes back through the licence check and is refused again.
        view.ixrilio.reload()
        assertTrue(Host.idleUntil { all.of<ErrorEvent>().any { it.error is InvalidAccessTokenException } })
    }
}
