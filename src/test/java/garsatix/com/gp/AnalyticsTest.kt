/*
 * Checks analytics delivery to the platform at Host.platform: batching and retry, periodic time
 * updates, legacy display and view events, the stored device id and the server time offset. Tests
 * cut the platform off by pointing ConfigService's base URL property at a closed loopback port,
 * and @After points it back. This works because ConfigService reads the property on every request.
 */
package garsatix.com.gp

import com.google.ads.interactivemedia.v3.api.AdError
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.ixrilio.android.player.internal.analytics.AnalyticsService
import com.ixrilio.android.player.internal.analytics.DeviceIdProvider
import com.ixrilio.android.player.internal.analytics.legacy.LegacyAnalyticsService
import com.ixrilio.android.player.internal.analytics.legacy.LegacyEventSender
import com.ixrilio.android.player.internal.analytics.legacy.model.EventName
import com.ixrilio.android.player.internal.analytics.model.AnalyticEvent
import com.ixrilio.android.player.internal.analytics.model.PlayerEventType
import com.ixrilio.android.player.internal.network.ConfigService
import com.ixrilio.android.player.internal.network.gson.GsonHelper
import com.ixrilio.android.player.internal.storage.PreferenceStorage
import garsatix.com.gp.Host.loadClip
import garsatix.com.gp.Host.playerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.ServerSocket
import kotlin.math.abs

/** Job 12: analytics reach the platform stand-in; the parts after the licence check are driven. */
@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    private val platform = Host.platform
    private val context = RuntimeEnvironment.getApplication()

    @After
    fun stopSession() {
        // Restores the URL even when a test failed while platformDown was in effect.
        System.setProperty(ConfigService.BASE_URL_PROPERTY, platform.baseUrl())
        Host.stopSessionServices()
    }

    /**
     * Counts uploaded analytics events by their event field.
     */
    private fun received(event: String) = platform.analyticsEvents().count { it.asJsonObject["event"].asString == event }

    /** The platform, unreachable: a loopback port that nothing listens on. */
    private fun platformDown() {
        // Port 0 gets a free port, and closing the socket at once leaves nothing listening.
        // Requests then fail to connect, so ConfigService.post returns false and fetchServerTime
        // returns null.
        val port = ServerSocket(0).use { it.localPort }
        System.setProperty(ConfigService.BASE_URL_PROPERTY, "http://127.0.0.1:$port")
    }

    @Test
    fun eventsGoOutInFoursOrAtOnceWhenForcedAndAreKeptWhenTheUploadFails() {
        Host.bindSessionService()
        // A forced event goes out at once, with whatever earlier events were waiting.
        val waiting = received("waiting")
        AnalyticsService.trackEvent(PlayerEventType.WAITING, forced = true)
        assertTrue(Host.idleUntil { received("waiting") == waiting + 1 })

        val before = received("seeking")
        // Three non-forced events stay queued. The fourth fills the batch, and all four are
        // uploaded together, so the count jumps by 4.
        repeat(3) { AnalyticsService.trackEvent(PlayerEventType.SEEKING) }
        Host.idleUntil(500) { false }
        assertEquals(before, received("seeking"))
        AnalyticsService.trackEvent(PlayerEventType.SEEKING)
        assertTrue(Host.idleUntil { received("seeking") == before + 4 })

        val seeked = received("seeked")
        platformDown()
        // With the platform down, the batch upload fails and the events are kept. Once the URL is
        // restored, the next forced event sends them with itself, so seeked rises by 4 and waiting
        // by 2 in all.
        repeat(4) { AnalyticsService.trackEvent(PlayerEventType.SEEKED) }
        Host.idleUntil(1000) { false }
        assertEquals(seeked, received("seeked"))
        System.setProperty(ConfigService.BASE_URL_PROPERTY, platform.baseUrl())
        AnalyticsService.trackEvent(PlayerEventType.WAITING, forced = true)
        assertTrue(Host.idleUntil { received("seeked") == seeked + 4 && received("waiting") == waiting + 2 })

        // Events still waiting when the session service ends go out with its shutdown.
        repeat(2) { AnalyticsService.trackEvent(PlayerEventType.SEEKING) }
        AnalyticsService.shutdown()
        // The two queued events plus the earlier four give before + 6.
        assertTrue(Host.idleUntil { received("seeking") == before + 6 })

        // What the platform took reads back as the same events (those without a detail, whose
        // interface type Gson can't build).
        val uploaded = platform.analyticsEvents().map { it.asJsonObject }.filter { !it.has("detail") }
        // Reading back through GsonHelper must give the same event and type pairs in the same
        // order.
        val read = GsonHelper.listFromJson(uploaded.toString(), AnalyticEvent::class.java)
        assertEquals(uploaded.map { it["event"].asString to it["type"].asString }, read.map { it.eventName to it.eventType })
    }

    @Test
    fun timeUpdatesAreReportedWhilePlaying() {
        val view = Host.startApp(useControls = false).get().playerView()
        Host.run { view.loadClip(600) }
        view.ixrilio.play()
        // What AnalyticsService.start runs after the licence check.
        AnalyticsService::class.java.getDeclaredMethod("startTimeUpdates").apply { isAccessible = true }.invoke(AnalyticsService)
        // Waits up to 20_000 for four updates; current_time must rise strictly from each update to
        // the next.
        assertTrue(Host.idleUntil(20_000) { received("time_update") >= 4 })
        val updates = platform.analyticsEvents().filter { it.asJsonObject["event"].asString == "time_update" }
        assertTrue(updates.map { it.asJsonObject["current_time"].asLong }.zipWithNext().all { (a, b) -> b > a })

        // An ad error while playing reports the clip's length and what is left of it, in seconds.
        val clip = Host.sessionPlayer()
        // The expected ad_break_time, ad_duration_seconds and ad_remaining_seconds are each cut to
        // whole seconds by integer division. For example, a duration of 600400 and a position of
        // 12900 give 600, 600 and 600 - 12 = 588.
        val seconds = listOf(clip.duration / 1000, clip.duration / 1000, clip.duration / 1000 - clip.currentPosition / 1000)
        Host.sessionServiceExo().onAdError(object : AdErrorEvent {
            override fun getError() = AdError(AdError.AdErrorType.PLAY, AdError.AdErrorCode.UNKNOWN_ERROR, "ad during the clip")
        })
        // The ad error event waits in the queue like any other; this forced event flushes it out.
        AnalyticsService.trackEvent(PlayerEventType.WAITING, forced = true)
        // singleOrNull gives the one event carrying this reason, or null while none has arrived.
        fun adError() = platform.analyticsEvents().map { it.asJsonObject }.singleOrNull { it["ad_error_reason"]?.asString == "ad during the clip" }
        assertTrue(Host.idleUntil { adError() != null })
        assertEquals(seconds, listOf("ad_break_time", "ad_duration_seconds", "ad_remaining_seconds").map { adError()!![it].asLong })
    }

    @Test
    fun legacyDisplayAndViewEventsAreSentOncePerMediaAndRetried() {
        Host.bindSessionService()
        val player = Host.sessionServiceExo()
        val news = runBlocking { ConfigService.fetchConfig("nyhetsshowen", "p") }
        val film = runBlocking { ConfigService.fetchConfig("film-drm", "p") }
        val legacy = LegacyAnalyticsService(LegacyEventSender(), CoroutineScope(Dispatchers.Main))
        fun sent(name: String, media: String) = platform.legacyEvents().count {
            it.asJsonObject["name"].asString == name && it.asJsonObject["media_id"].asString == media
        }
        val start = platform.legacyEvents().size
        // Four calls should make three requests: the repeated DISPLAY for the same media is
        // dropped, while VIEW and a DISPLAY for another media each go out.
        legacy.trackEvent(EventName.DISPLAY, player, news)
        legacy.trackEvent(EventName.DISPLAY, player, news)
        legacy.trackEvent(EventName.VIEW, player, news)
        legacy.trackEvent(EventName.DISPLAY, player, film)
        assertTrue(Host.idleUntil { platform.legacyEvents().size == start + 3 })
        Host.idleUntil(500) { false }
        assertEquals(start + 3, platform.legacyEvents().size)
        assertEquals(listOf(1, 1, 1), listOf(sent("display", "nyhetsshowen"), sent("view", "nyhetsshowen"), sent("display", "film-drm")))

        platformDown()
        // Tried while the platform is unreachable. The sleep and the looper idle let that attempt
        // run and fail before the URL is restored, and the request is then expected to arrive on
        // retry.
        legacy.trackEvent(EventName.DISPLAY, player, news)
        Thread.sleep(500)
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        System.setProperty(ConfigService.BASE_URL_PROPERTY, platform.baseUrl())
        assertTrue("retried after the failure", Host.idleUntil { platform.legacyEvents().size == start + 4 })
    }

    @Test
    fun theDeviceIdIsKeptAndTheServerTimeIsFetched() {
        val id = DeviceIdProvider.getDeviceId(context)
        // The id stays the same across calls and is stored under "device_id"; clearing that key
        // makes the next call produce a different id.
        assertEquals(id, DeviceIdProvider.getDeviceId(context))
        assertEquals(id, PreferenceStorage.getString(context, "device_id"))
        PreferenceStorage.clear(context, "device_id")
        assertNotEquals(id, DeviceIdProvider.getDeviceId(context))

        // The offset is device time minus platform time, and here it is expected to be within 5 s.
        val offset = runBlocking { ConfigService.fetchServerTime() }!!
        assertTrue("offset $offset", abs(offset) < 5_000)
        platformDown()
        // The connect failure is an IOException, which fetchServerTime catches, returning null.
        assertEquals(null, runBlocking { ConfigService.fetchServerTime() })
    }
}
