/*
 * Tests the built-in web controls by acting as their page. Each instance clears the manifest
 * meta-data, starts the app, and takes the player view, its control WebView and the session
 * player; the @After stops the session services. send calls the JsBridge registered as
 * "Controls_JS_API" the way page script would. lastCall reads the last JavaScript the view
 * evaluated, which is how player events reach the page. failedLoad hands the WebView's client a
 * load error for either the page or a file it uses.
 */
package garsatix.com.gp

import android.net.Uri
import android.os.Bundle
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.google.ads.interactivemedia.v3.api.Ad
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.ixrilio.android.player.Ixrilio
import com.ixrilio.android.player.control.PlayerControlConfig
import com.ixrilio.android.player.event.AdBreakStartEvent
import com.ixrilio.android.player.event.listener.OnAdBreakStartListener
import com.ixrilio.android.player.exception.BuiltInControlException
import com.ixrilio.android.player.internal.control.EventQueue
import com.ixrilio.android.player.internal.control.JsBridge
import com.ixrilio.android.player.internal.control.PlayerControlView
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

/**
 * Job 8: the built-in web controls. Robolectric's WebView runs no page: the test plays the page's
 * part through the JavaScript interface the view registers. The manifest has meta-data but no
 * access token, so the control URL carries an empty token.
 */
@RunWith(RobolectricTestRunner::class)
class ControlsTest {
    /**
     * The meta-data must be replaced before startApp in the next initialiser runs, which is why
     * the loaded URL starts with "token=&".
     */
    private val app = RuntimeEnvironment.getApplication().also {
        shadowOf(it.packageManager).getInternalMutablePackageInfo(it.packageName).applicationInfo.metaData = Bundle()
    }
    private val view = Host.startApp().get().playerView()
    private val page = field<WebView>(view, "playerControlView")
    private val player = Host.sessionPlayer()

    @After
    fun stopSession() = Host.stopSessionServices()

    /**
     * Only the event name and its argument are passed; the bridge's last two parameters are always
     * null here.
     */
    private fun send(event: String, arg: String? = null) {
        (shadowOf(page).getJavascriptInterface("Controls_JS_API") as JsBridge).onControlEvent(event, arg, null, null)
    }

    /**
     * Null until the view has evaluated any JavaScript.
     */
    private fun lastCall(): String? = shadowOf(page).lastEvaluatedJavascript

    /** What the WebView reports when the page itself, or a file that it uses, fails to load. */
    private fun WebView.failedLoad(page: Boolean) = shadowOf(this).webViewClient.onReceivedError(this, object : WebResourceRequest {
        // page=true gives a main-frame request for the page URL, and false gives a sub-resource
        // request for a font. Both report ERROR_HOST_LOOKUP with the same description.
        override fun getUrl() = Uri.parse(if (page) "https://controls/" else "https://controls/font.woff")
        override fun isForMainFrame() = page
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }, object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    })

    @Test
    fun theControlsLoadWithTheirConfigAndCommandsAndEventsCrossBothWays() {
        // The release URL must carry the empty token first and volume=1.0 last. In between come
        // ui=2 and the speed plugin's options and labels, sent as URL-encoded JSON arrays.
        val url = shadowOf(page).lastLoadedUrl
        assertTrue(url, url.startsWith("https://wvc.ixrilio.com/releases/ixrilio-webview-controls/v1.10.0/index.html?token=&"))
        assertTrue(url, url.endsWith("&volume=1.0"))
        listOf("ui=2", "plugins=%5B%22speed%22%5D", "speed.options=%5B0.5%2C1.0%2C2.0%2C5.0%5D",
            "speed.labels=%5B%22Slow%22%2C%22Normal%22%2C%22Double%22%2C%22Fast%22%5D").forEach { assertTrue(url, url.contains(it)) }

        // Player events raised before the page says "ready" wait in playerEventQueue and nothing
        // is evaluated. After "ready" the queue drains into onPlayerEvent(...) calls.
        val queue = field<EventQueue>(page, "playerEventQueue")
        assertFalse("events wait for the page", queue.isEmpty())
        assertEquals(null, lastCall())
        send("ready")
        assertTrue(Host.idleUntil { queue.isEmpty() && lastCall()!!.startsWith("onPlayerEvent(\"") })
        // A font that fails to load arrives after ready; the steps below must still work.
        page.failedLoad(page = false)

        view.loadClip()
        assertTrue(Host.idleUntil { view.ixrilio.playbackState == Ixrilio.State.PAUSED })
        // Each page command must change the session player and also be echoed back as
        // onPlayerEvent(name, value, "null"). For example, "0.5" sets volume 0.5f and evaluates
        // onPlayerEvent("volume", "0.5", "null");.
        send("volume", "0.5")
        assertTrue(Host.idleUntil { player.volume == 0.5f && lastCall() == "onPlayerEvent(\"volume\", \"0.5\", \"null\");" })
        Host.settle()
        send("mute", "true")
        // Muting may be echoed last either as muted true or as volume 0.0, so both calls are
        // accepted.
        val muted = setOf("onPlayerEvent(\"muted\", \"true\", \"null\");", "onPlayerEvent(\"volume\", \"0.0\", \"null\");")
        assertTrue(Host.idleUntil { player.volume == 0f && lastCall() in muted })
        send("fullscreen", "true")
        assertTrue(Host.idleUntil { view.ixrilio.isFullscreen && lastCall() == "onPlayerEvent(\"fullscreen\", \"true\", \"null\");" })
        send("fullscreen", "false")
        assertTrue(Host.idleUntil { !view.ixrilio.isFullscreen })

        send("play")
        assertTrue(Host.idleUntil { player.isPlaying })
        // "12.9" seeks to about 12 900 ms; the range 12 000..12 999 accepts any position in that
        // second, and "2" sets speed 2f.
        send("currentTime", "12.9")
        send("playbackRate", "2")
        assertTrue(Host.idleUntil { player.currentPosition in 12_000..12_999 && player.playbackParameters.speed == 2f })
        send("pause")
        assertTrue(Host.idleUntil { view.ixrilio.playbackState == Ixrilio.State.PAUSED })
    }

    @Test
    fun progressIsHeldBackDuringAnAdBreak() {
        // "ready" is sent first so events are evaluated at once instead of queued, and progress
        // calls must appear during playback before the break starts.
        send("ready")
        view.loadClip()
        view.ixrilio.play()
        assertTrue(Host.idleUntil { lastCall()?.startsWith("onPlayerEvent(\"progress\"") == true })
        // Builds a minimal ad event of the given type that has no Ad attached.
        val adBreak = { type: AdEvent.AdEventType -> object : AdEvent {
            override fun getType() = type
            override fun getAd(): Ad? = null
        } }
        var inBreak = false
        view.ixrilio.addEventListener(object : OnAdBreakStartListener {
            override fun onAdBreakStart(event: AdBreakStartEvent) { inBreak = true }
        })
        // CONTENT_PAUSE_REQUESTED, passed to the session service's ad event handler, starts an ad
        // break, which the listener sees as onAdBreakStart.
        Host.sessionServiceExo().onAdEvent(adBreak(AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED))
        assertTrue(Host.idleUntil { inBreak })
        // During the break a speed change still reaches the page. After waiting for the position
        // to advance by 2, the last call must still be the playbackRate echo, so no progress call
        // went out. That wait's result is not asserted.
        view.ixrilio.setSpeed(1f)
        val position = view.ixrilio.currentPosition
        Host.idleUntil { view.ixrilio.currentPosition >= position + 2 }
        assertEquals("onPlayerEvent(\"playbackRate\", \"1.0\", \"null\");", lastCall())
        // CONTENT_RESUME_REQUESTED ends the break, and progress calls must resume.
        Host.sessionServiceExo().onAdEvent(adBreak(AdEvent.AdEventType.CONTENT_RESUME_REQUESTED))
        assertTrue(Host.idleUntil { lastCall()?.startsWith("onPlayerEvent(\"progress\"") == true })
    }

    @Test
    fun controlConfigFlagsAndCustomValuesReachTheControlUrl() {
        // Returns the KEY_UI flag value of the built config, so each line below fixes the expected
        // value for one builder combination.
        fun ui(builder: PlayerControlConfig.Builder) = builder.build().get(PlayerControlConfig.KEY_UI)
        assertEquals(0x0002, ui(PlayerControlConfig.Builder().setMuteControl(true)))
        assertEquals(0x0001, ui(PlayerControlConfig.Builder().setMuteControl(true).setVolumeControl(true).setFullscreenControl(false)))
        assertEquals(0x0406, ui(PlayerControlConfig.Builder().setControlsVisible(false)))
        assertEquals(0x000E, ui(PlayerControlConfig.Builder().setUseThinControlBar(true)))
        assertEquals(0x0026, ui(PlayerControlConfig.Builder().setUsePlay2(true).setUseThinControlBar(false)))

        // The custom URL's placeholders are filled by loadControl. [TOKEN] becomes the empty
        // token, [CONFIG] the encoded settings (ui=22, and the custom title JSON-quoted and
        // form-encoded as title=%22a+b%22), and [VOLUME] 0.25. The control URL itself is not
        // repeated as a controls_url parameter.
        val config = PlayerControlConfig.Builder().setUseDragHandle(true).setCustom("title", "a b")
            .setControlUrl("https://controls/?t=[TOKEN]&[CONFIG]&v=[VOLUME]").build()
        val errors = mutableListOf<BuiltInControlException>()
        // A control view built directly, whose listener collects every error it reports.
        val controls = PlayerControlView(app, object : PlayerControlView.ErrorListener {
            override fun onPlayerControlError(error: BuiltInControlException) { errors += error }
        })
        controls.loadControl("", config, 0.25f)
        val url = shadowOf(controls).lastLoadedUrl
        assertTrue(url, url.startsWith("https://controls/?t=&") && url.endsWith("&v=0.25"))
        assertTrue(url, url.contains("ui=22") && url.contains("title=%22a+b%22") && !url.contains("controls_url"))
        // A failed sub-resource load reports nothing, while a failed page load gives exactly one
        // BuiltInControlException carrying the WebView's error description.
        controls.failedLoad(page = false)
        assertEquals(0, errors.size)
        controls.failedLoad(page = true)
        assertEquals("net::ERR_NAME_NOT_RESOLVED", errors.single().message)
    }
}
