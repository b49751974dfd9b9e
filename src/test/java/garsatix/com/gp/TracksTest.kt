package garsatix.com.gp

import android.net.Uri
import androidx.media3.common.C
import com.ixrilio.android.player.event.AudioTracksEvent
import com.ixrilio.android.player.event.IxrilioEvent
import com.ixrilio.android.player.event.SubtitleTrackSelectEvent
import com.ixrilio.android.player.event.SubtitleTracksEvent
import com.ixrilio.android.player.event.VideoTrackSelectEvent
import com.ixrilio.android.player.event.VideoTracksEvent
import com.ixrilio.android.player.event.listener.OnAudioTracksListener
import com.ixrilio.android.player.event.listener.OnSubtitleTrackSelectListener
import com.ixrilio.android.player.event.listener.OnSubtitleTracksListener
import com.ixrilio.android.player.event.listener.OnVideoTrackSelectListener
import com.ixrilio.android.player.event.listener.OnVideoTracksListener
import com.ixrilio.android.player.media.ExternalMedia
import garsatix.com.gp.Host.load
import garsatix.com.gp.Host.playerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Job 6: track lists from the player's tracks, their events, and selections applied. */
@RunWith(RobolectricTestRunner::class)
class TracksTest {
    /**
     * JUnit builds a fresh instance per test, so each test gets its own host, player and event
     * list.
     */
    private val view = Host.startApp().get().playerView()
    private val player = Host.sessionPlayer()
    private val events = mutableListOf<IxrilioEvent>()

    /**
     * Registered before any media loads, so the first track events are caught.
     */
    init {
        view.ixrilio.addEventListener(object : OnVideoTracksListener, OnAudioTracksListener, OnSubtitleTracksListener,
            OnVideoTrackSelectListener, OnSubtitleTrackSelectListener {
            override fun onVideoTracks(event: VideoTracksEvent) { events += event }
            override fun onAudioTracks(event: AudioTracksEvent) { events += event }
            override fun onSubtitleTracks(event: SubtitleTracksEvent) { events += event }
            override fun onVideoTrackSelect(event: VideoTrackSelectEvent) { events += event }
            override fun onSubtitleTrackSelect(event: SubtitleTrackSelectEvent) { events += event }
        })
    }

    @After
    fun stopSession() = Host.stopSessionServices()

    /** A local DASH manifest: a video representation per bitrate, audio per language, Swedish subtitles. */
    private fun dash(bitrates: List<Int>, languages: List<String>): String {
        // Sizes grow with the index: v0 is 640 × 360, v1 1280 × 720, v2 1920 × 1080.
        val video = bitrates.mapIndexed { i, bitrate ->
            "<Representation id=\"v$i\" bandwidth=\"$bitrate\" width=\"${640 * (i + 1)}\" height=\"${360 * (i + 1)}\">" +
                "<BaseURL>v$i.mp4</BaseURL><SegmentBase indexRange=\"0-99\"/></Representation>"
        }
        val audio = languages.map {
            "<AdaptationSet mimeType=\"audio/mp4\" codecs=\"mp4a.40.2\" lang=\"$it\"><Representation id=\"a-$it\" " +
                "bandwidth=\"64000\"><BaseURL>a-$it.mp4</BaseURL><SegmentBase indexRange=\"0-99\"/></Representation></AdaptationSet>"
        }
        val manifest = "<?xml version=\"1.0\"?><MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" " +
            "mediaPresentationDuration=\"PT60S\" minBufferTime=\"PT2S\"><Period>" +
            "<AdaptationSet mimeType=\"video/mp4\" codecs=\"avc1.4d401e\">${video.joinToString("")}</AdaptationSet>" +
            audio.joinToString("") +
            "<AdaptationSet mimeType=\"text/vtt\" lang=\"sv\"><Representation id=\"t-sv\" bandwidth=\"1000\">" +
            "<BaseURL>sv.vtt</BaseURL></Representation></AdaptationSet></Period></MPD>"
        // The manifest goes to a temp file and is loaded by its file URI, so no network is used.
        return Uri.fromFile(File.createTempFile("manifest", ".mpd").apply { writeText(manifest) }).toString()
    }

    /**
     * The newest event of type T, or null if none has come.
     */
    private inline fun <reified T> last() = events.filterIsInstance<T>().lastOrNull()

    @Test
    fun trackListsReachTheViewAndSelectionsReachTheTrackSelector() {
        // The 2 Mbit/s cap drops the 4 Mbit/s representation, which leaves Auto and two sizes.
        view.load(ExternalMedia(dash(listOf(800_000, 1_600_000, 4_000_000), listOf("en", "sv")), maxVideoBitrate = 2_000_000))
        assertTrue(Host.idleUntil { last<VideoTracksEvent>() != null && last<AudioTracksEvent>() != null && last<SubtitleTracksEvent>() != null })

        val video = last<VideoTracksEvent>()!!.videoTracks
        // Only the part before the first space is compared, so "640 × 360" matches on "640"
        // whatever follows it.
        assertEquals(listOf("Auto", "640 × 360", "1280 × 720").map { it.substringBefore(" ") }, video.map { it.name.substringBefore(" ") })
        assertEquals(listOf(null, 640, 1280), video.map { it.width })
        assertEquals(listOf("en", "sv"), last<AudioTracksEvent>()!!.audioTracks.map { it.language })
        val subtitles = last<SubtitleTracksEvent>()!!.subtitleTracks
        // The off entry comes last and carries its label where a language would be.
        assertEquals(listOf("sv", "Captions off"), subtitles.map { it.language })
        // Subtitles start off through a disabled renderer in the track selector, not through
        // disabled track types.
        assertTrue("subtitles start off", player.trackSelectionParameters.disabledTrackTypes.isEmpty() &&
            Host.exoTrackSelector().parameters.getRendererDisabled(subtitles[0].rendererIndex))

        view.ixrilio.setVideoTrack(video[2].id)
        assertTrue(Host.idleUntil { last<VideoTrackSelectEvent>() != null })
        assertEquals(video[2], last<VideoTrackSelectEvent>()!!.videoTrack)
        val override = player.trackSelectionParameters.overrides.values.single { it.type == C.TRACK_TYPE_VIDEO }
        // The override holds the chosen track's index within its group.
        assertEquals(listOf(video[2].index), override.trackIndices)

        view.ixrilio.setSubtitleTrack(subtitles[0].id)
        assertTrue(Host.idleUntil { last<SubtitleTrackSelectEvent>() != null })
        assertTrue(!Host.exoTrackSelector().parameters.getRendererDisabled(subtitles[0].rendererIndex))
        // The off entry is selected by its id.
        view.ixrilio.setSubtitleTrack("Captions off")
        assertTrue(Host.idleUntil { last<SubtitleTrackSelectEvent>()!!.subtitleTrack.id == "Captions off" })
        assertTrue(Host.exoTrackSelector().parameters.getRendererDisabled(subtitles[0].rendererIndex))
    }

    @Test
    fun listsWithOneChoiceAreDropped() {
        // One bitrate and one language give single-choice lists, so no video or audio event is
        // sent; subtitles still have two entries because of the off entry.
        view.load(ExternalMedia(dash(listOf(800_000), listOf("en"))))
        assertTrue(Host.idleUntil { last<SubtitleTracksEvent>() != null })
        assertEquals(null, last<VideoTracksEvent>())
        assertEquals(null, last<AudioTracksEvent>())
        assertEquals(2, last<SubtitleTracksEvent>()!!.subtitleTracks.size)
    }
}
