package garsatix.com.gp

import android.os.Looper
import com.ixrilio.android.player.event.ErrorEvent
import com.ixrilio.android.player.event.OvpMetadataEvent
import com.ixrilio.android.player.event.listener.OnErrorListener
import com.ixrilio.android.player.event.listener.OnOvpMetadataListener
import com.ixrilio.android.player.exception.InvalidAccessTokenException
import com.ixrilio.android.player.internal.flowplayerview.IxrilioViewStateHolder
import com.ixrilio.android.player.internal.network.gson.GsonHelper
import com.ixrilio.android.player.internal.network.model.PlayerConfig
import com.ixrilio.android.player.media.ExternalMedia
import com.ixrilio.android.player.media.IxrilioMedia
import com.ixrilio.android.player.media.ad.AdBreak
import com.ixrilio.android.player.media.drm.DrmConfig
import garsatix.com.gp.Host.field
import garsatix.com.gp.Host.playerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 3: the platform's config becomes the media that is played, up to the licence check. */
@RunWith(RobolectricTestRunner::class)
class PrepareByMediaIdTest {
    /**
     * startApp prepares "nyhetsshowen" by default, so the first media() is that config's media.
     */
    private val view = Host.startApp().get().playerView()
    private val platform = Host.platform

    @After
    fun stopSession() = Host.stopSessionServices()

    /**
     * The !! fails when the view state holds no media yet.
     */
    private fun media() = field<IxrilioViewStateHolder>(view, "viewState").get().media!!

    /**
     * Counts what the platform recorded. An event without media_id never matches.
     */
    private fun analytics(event: String, mediaId: String) = platform.analyticsEvents().count {
        it.asJsonObject["event"].asString == event && it.asJsonObject["media_id"]?.asString == mediaId
    }

    private fun prepare(mediaId: String): List<OvpMetadataEvent> {
        val metadata = mutableListOf<OvpMetadataEvent>()
        // Every prepare here ends at the licence check, so any error ends the wait.
        var refused = false
        val listener = object : OnOvpMetadataListener, OnErrorListener {
            override fun onOvpMetadata(event: OvpMetadataEvent) { metadata += event }
            override fun onError(event: ErrorEvent) { refused = true }
        }
        view.ixrilio.addEventListener(listener)
        view.ixrilio.prepare(IxrilioMedia(mediaId, "player-7"))
        // The result is ignored. After 10 s the metadata gathered so far is returned.
        Host.idleUntil { refused }
        // Removed so a later prepare cannot add to a list already returned.
        view.ixrilio.removeEventListener(listener)
        return metadata
    }

    @Test
    fun theConfigBecomesTheMediaWithAdsSubtitlesDrmAndMetadata() {
        val news = media()
        assertEquals("https://media.example.com/nyhetsshowen/index.m3u8", news.mediaUrl)
        assertEquals("https://media.example.com/nyhetsshowen/poster.jpg", news.metadata!!.posterImage)
        assertEquals("Nyhetsshowen - Direkt varje vardagsmorgon", news.metadata!!.title)
        assertEquals(listOf("Svenska", "English"), news.subtitles!!.map { it.label })
        // Keyed by roll; midrolls have a null roll, and a second break with the same roll would
        // overwrite the first.
        val breaks = news.adScheduleWaterfall!!.associateBy { it.roll }
        assertEquals(listOf("https://ads.example.com/vast/preroll"), breaks[AdBreak.Roll.PRE]!!.adTags)
        assertEquals(listOf("https://ads.example.com/vast/postroll"), breaks[AdBreak.Roll.POST]!!.adTags)
        assertEquals(300L, breaks[null]!!.offset)
        assertEquals(listOf("https://ads.example.com/vast/midroll-a", "https://ads.example.com/vast/midroll-b"), breaks[null]!!.adTags)

        // Each prepare sends one metadata event for its media id.
        val metadata = prepare("film-drm")
        assertEquals("film-drm", metadata.single().metadata.mediaId)
        val film = media()
        assertEquals("https://media.example.com/film/index.m3u8", film.mediaUrl)
        assertEquals(DrmConfig(DrmConfig.Scheme.WIDEVINE, "https://license.example.com/widevine"), film.drmConfig)
        // No subtitles in the config gives null, not an empty list.
        assertNull(film.subtitles)
        // The forced source upload and the batch with the metadata travel separately.
        Host.idleUntil { analytics("source", "film-drm") > 0 && analytics("metadata", "film-drm") > 0 }
        assertEquals(1, analytics("source", "film-drm"))
        val metadataEvents = analytics("metadata", "film-drm")

        prepare("film-drm")
        // Preparing the same media again sends metadata again but no second source upload.
        Host.idleUntil { analytics("metadata", "film-drm") > metadataEvents }
        assertEquals("the source did not change", 1, analytics("source", "film-drm"))
        assertEquals(metadataEvents + 1, analytics("metadata", "film-drm"))

        prepare("radio-direkt")
        assertEquals("an http: source keeps its scheme", "http://cdn.example.com/radio/direkt.mp4", media().mediaUrl)
    }

    @Test
    fun aNewerPrepareCancelsTheConfigFetchStillRunningWithoutAnError() {
        val errors = mutableListOf<ErrorEvent>()
        view.ixrilio.addEventListener(object : OnErrorListener {
            override fun onError(event: ErrorEvent) { errors += event }
        })
        /** Prepares the media and returns once its config has come back, before the player reads it. */
        fun fetching(mediaId: String) {
            val requests = platform.configRequests().size
            view.ixrilio.prepare(IxrilioMedia(mediaId, "player-7"))
            // Runs the main looper so the prepare's fetch is started.
            shadowOf(Looper.getMainLooper()).idle()
            val end = System.currentTimeMillis() + 5_000
            // Waits up to 5 s for a new config request, then 200 ms more for its answer.
            while (platform.configRequests().size == requests && System.currentTimeMillis() < end) Thread.sleep(5)
            Thread.sleep(200)
        }
        fetching("nyhetsshowen")
        // Prepared while the first fetch is still running, so that fetch is cancelled.
        view.ixrilio.prepare(IxrilioMedia("radio-direkt", "player-7"))
        Host.settle()
        // Only the second prepare's refusal arrives. The cancelled fetch reports nothing.
        assertEquals(listOf(InvalidAccessTokenException::class), errors.map { it.error::class })
        assertEquals("http://cdn.example.com/radio/direkt.mp4", media().mediaUrl)

        fetching("nyhetsshowen")
        // A media given by URL cancels the running fetch just as a media id does.
        view.ixrilio.prepare(ExternalMedia("https://example.com/own.mp4"))
        Host.settle()
        assertEquals("https://example.com/own.mp4", media().mediaUrl)
    }

    @Test
    fun sourceFormsAndAdOffsetsFollowTheConfigRules() {
        // Every config gets the same preload field, and $json adds the rest.
        fun config(json: String) = GsonHelper.fromString("""{"preload":"auto",$json}""", PlayerConfig::class.java)
        // The m3u8 source wins though it is listed second.
        assertEquals("https://a/x.m3u8", config(""""src":["https://a/x.mp4","https://a/x.m3u8"]""").sourceUrl)
        assertEquals("https://a/x.mp4", config(""""src":{"src":"https://a/x.mp4","type":"video/mp4"}""").sourceUrl)
        // A source that offers only PlayReady gives neither a source URL nor a DRM config.
        val playReadyOnly = config(""""src":[{"src":"https://a/p.mpd","type":"d","drm":{"com.microsoft.playready":{"license_server":"l"}}}]""")
        assertNull(playReadyOnly.sourceUrl)
        assertNull(playReadyOnly.drmConfig)

        val ads = config(""""src":"//a/x.mp4","ima":{"ads":[{"time":-1,"adTag":"//ads/post"},{"time":60,"adTag":"//ads/m1"},
            {"time":0,"adTag":"//ads/pre"},{"time":0,"adTag":"//ads/pre2"},{"time":60,"adTag":"http://ads/m2"},{"time":-1,"adTag":"//ads/post2"}]}""")
            .imaConfig!!.buildAdBreaks()
        // time -1 gives POST, 0 gives PRE and 60 a midroll. POST and PRE keep only their first
        // tag, while the midroll keeps both. "//" becomes https:, and http: stays.
        assertEquals(listOf(listOf("https://ads/post"), listOf("https://ads/pre"), listOf("https://ads/m1", "http://ads/m2")), ads.map { it.adTags })
        assertEquals(listOf(AdBreak.Roll.POST, AdBreak.Roll.PRE, null), ads.map { it.roll })
    }
}
