/*
 * Checks the player's ad handling under Robolectric. One test loads a clip with ad breaks and
 * reads back the VMAP document set on the media item. One feeds hand-built IMA events and errors
 * to the session player's IMA listener and watches the player events and control visibility. One
 * checks how ad types are derived.
 */
package garsatix.com.gp

import android.net.Uri
import android.util.Base64
import android.view.View
import com.google.ads.interactivemedia.v3.api.Ad
import com.google.ads.interactivemedia.v3.api.AdError
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.AdPodInfo
import com.ixrilio.android.player.Ixrilio
import com.ixrilio.android.player.event.AdBreakCompleteEvent
import com.ixrilio.android.player.event.AdBreakStartEvent
import com.ixrilio.android.player.event.AdStartEvent
import com.ixrilio.android.player.event.IxrilioEvent
import com.ixrilio.android.player.event.listener.OnAdBreakCompleteListener
import com.ixrilio.android.player.event.listener.OnAdBreakStartListener
import com.ixrilio.android.player.event.listener.OnAdErrorListener
import com.ixrilio.android.player.event.listener.OnAdStartListener
import com.ixrilio.android.player.extensions.toAdType
import com.ixrilio.android.player.media.ExternalMedia
import com.ixrilio.android.player.media.ad.AdBreak
import com.ixrilio.android.player.media.ad.AdType
import garsatix.com.gp.Host.field
import garsatix.com.gp.Host.load
import garsatix.com.gp.Host.playerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.ixrilio.android.player.event.AdErrorEvent as PlayerAdErrorEvent

/** Job 7: ads. The IMA SDK's part (ad events and errors) is played by the test. */
@RunWith(RobolectricTestRunner::class)
class AdsTest {
    private val view = Host.startApp().get().playerView()
    private val player = Host.sessionPlayer()
    /**
     * The control view is reached through Host.field by its field name, so its visibility can be
     * checked as breaks start and end.
     */
    private val controls = field<View>(view, "playerControlView")

    @After
    fun stopSession() = Host.stopSessionServices()

    /**
     * A minimal IMA ad whose pod sits at the given time offset, the value toAdType reads.
     */
    private fun ad(offset: Double) = object : Ad {
        override fun getAdPodInfo() = object : AdPodInfo {
            override fun getTimeOffset() = offset
            override fun getMaxDuration() = 30.0
        }
        override fun getDuration() = 15.0
    }

    /**
     * Wraps an ad in an IMA event of the given type; the ad defaults to one at offset 0.
     */
    private fun imaEvent(type: AdEvent.AdEventType, ad: Ad? = ad(0.0)) = object : AdEvent {
        override fun getType() = type
        override fun getAd() = ad
    }

    @Test
    fun aWaterfallBecomesAVmapDocumentAndTheContentStillPlays() {
        val clip = Uri.fromFile(Host.clipFile(60)).toString()
        view.load(ExternalMedia(clip, arrayListOf(
            AdBreak("https://ads/pre-1", AdBreak.Roll.PRE), AdBreak("https://ads/pre-2", AdBreak.Roll.PRE),
            AdBreak(arrayListOf("https://ads/m?a=1&b=2", "https://ads/m2"), 3725L), AdBreak(arrayListOf("https://ads/m3"), 90L),
            AdBreak("https://ads/post", AdBreak.Roll.POST)
        )))
        assertTrue(Host.idleUntil { view.ixrilio.playbackState == Ixrilio.State.PAUSED })
        val tag = player.currentMediaItem!!.localConfiguration!!.adsConfiguration!!.adTagUri.toString()
        // The ad tag is a base64 data URI; the text after "base64," decodes to the VMAP XML.
        val vmap = String(Base64.decode(tag.substringAfter("base64,"), Base64.DEFAULT))
        val breaks = Regex("""timeOffset="([^"]*)" breakType="linear" breakId="([^"]*)"""").findAll(vmap).map { it.groupValues[2] + "@" + it.groupValues[1] }.toList()
        // There is one entry per ad, so the two-tag mid-roll gives two midroll-1 entries. Offsets
        // are hh:mm:ss: 3725 s is 1 h 2 min 5 s, so 01:02:05, and 90 s is 00:01:30. Mid-rolls are
        // numbered in list order, not by time.
        assertEquals(listOf("preroll@start", "midroll-1@01:02:05", "midroll-1@01:02:05", "midroll-2@00:01:30", "postroll@end"), breaks)
        // Tag URLs sit in CDATA, so the & in the query stays unescaped. The second ad of the first
        // mid-roll gets the id midroll-1-ad-2, and the second pre-roll tag is left out.
        assertTrue(vmap.contains("<![CDATA[https://ads/m?a=1&b=2]]>") && vmap.contains("midroll-1-ad-2") && !vmap.contains("pre-2"))
    }

    @Test
    fun imaEventsReachTheViewAsAdEventsAndAdBreaksHideAndShowTheControls() {
        val events = mutableListOf<IxrilioEvent>()
        // One object implements four On*Listener interfaces and is registered once, so every ad
        // event kind lands in one list in arrival order.
        view.ixrilio.addEventListener(object : OnAdStartListener, OnAdBreakStartListener, OnAdBreakCompleteListener, OnAdErrorListener {
            override fun onAdStart(event: AdStartEvent) { events += event }
            override fun onAdBreakStart(event: AdBreakStartEvent) { events += event }
            override fun onAdBreakComplete(event: AdBreakCompleteEvent) { events += event }
            override fun onAdError(event: PlayerAdErrorEvent) { events += event }
        })
        val ima = Host.sessionServiceExo()
        ima.onAdEvent(imaEvent(AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED))
        ima.onAdEvent(imaEvent(AdEvent.AdEventType.STARTED, ad(300.0)))
        // These two IMA events are expected to give three player events: a break start, then two
        // ad starts typed UNKNOWN and then MID_ROLL.
        assertTrue(Host.idleUntil { events.size == 3 })
        assertTrue(events[0] is AdBreakStartEvent)
        assertEquals(listOf(AdType.UNKNOWN, AdType.MID_ROLL), events.drop(1).map { (it as AdStartEvent).adType })
        assertEquals(View.GONE, controls.visibility)

        ima.onAdEvent(imaEvent(AdEvent.AdEventType.CONTENT_RESUME_REQUESTED))
        assertTrue(Host.idleUntil { events.lastOrNull() is AdBreakCompleteEvent })
        assertEquals(View.VISIBLE, controls.visibility)

        val stateBefore = view.ixrilio.playbackState
        ima.onAdError(object : AdErrorEvent {
            override fun getError() = AdError(AdError.AdErrorType.LOAD, AdError.AdErrorCode.VAST_LOAD_TIMEOUT, "VAST timed out")
        })
        assertTrue(Host.idleUntil { events.lastOrNull() is PlayerAdErrorEvent })
        val adError = events.last() as PlayerAdErrorEvent
        // Listeners get a fixed message, not the IMA text, but still get the original AdError with
        // its code.
        assertEquals("The ad could not be played.", adError.localizedMessage)
        assertEquals(AdError.AdErrorCode.VAST_LOAD_TIMEOUT, adError.error.errorCode)
        // An ad error leaves the content's playback state as it was.
        assertEquals(stateBefore, view.ixrilio.playbackState)
    }

    @Test
    fun theAdTypeFollowsThePodOffset() {
        // Offset 0 maps to pre-roll and -1 to post-roll, and any other offset to mid-roll.
        // fromString accepts "MidRoll" and falls back to UNKNOWN for names it doesn't know.
        assertEquals(AdType.PRE_ROLL, ad(0.0).toAdType())
        assertEquals(AdType.POST_ROLL, ad(-1.0).toAdType())
        assertEquals(AdType.MID_ROLL, ad(42.0).toAdType())
        assertEquals(AdType.MID_ROLL, AdType.fromString("MidRoll"))
        assertEquals(AdType.UNKNOWN, AdType.fromString("bumper"))
    }
}
