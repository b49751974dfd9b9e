package garsatix.com.gp

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.session.MediaSessionService
import com.ixrilio.android.player.IxrilioSupportFragment
import com.ixrilio.android.player.IxrilioView
import com.ixrilio.android.player.event.ErrorEvent
import com.ixrilio.android.player.event.listener.OnErrorListener
import com.ixrilio.android.player.exception.InvalidAccessTokenException
import com.ixrilio.android.player.internal.analytics.AnalyticsService
import com.ixrilio.android.player.internal.network.ConfigService
import com.ixrilio.android.player.internal.player.exoplayer.ExoPlayerController
import com.ixrilio.android.player.internal.player.mediacontroller.MediaControllerPlayer
import com.ixrilio.android.player.internal.service.IxrilioService
import com.ixrilio.android.player.media.ExternalMedia
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import platform.PlatformServer
import java.io.File
import java.nio.file.Path
import java.time.Duration

/**
 * The host's side of a test: the platform stand-in on a free loopback port, the main looper run
 * while the player's calls finish on their own threads, and the session service bound for the
 * view (Robolectric binds no service by itself).
 */
internal object Host {
    /**
     * Started on first use. Port 0 lets the system pick a free port, and the base URL is set at
     * once, so player calls made after touching platform reach this server.
     */
    val platform: PlatformServer by lazy {
        PlatformServer(0, Path.of("stubs/platform/catalogue.json")).also {
            System.setProperty(ConfigService.BASE_URL_PROPERTY, it.baseUrl())
        }
    }

    /**
     * Returns false on timeout instead of throwing. The timeout counts wall-clock time, so callers
     * wrap it in assertTrue where it matters.
     */
    fun idleUntil(timeoutMs: Long = 10_000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            // Each round moves the main looper's clock 20 ms and runs what is due. The sleep then
            // gives the player's other threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return true
            Thread.sleep(10)
        }
        return false
    }

    /** Lets the session's state travel back to the view before the next command, as a user's pace would. */
    fun settle() {
        // The condition is never true, so this always waits the full 1000 ms.
        idleUntil(1000) { false }
    }

    /**
     * Begins behind the licence check: the player's start is refused (there is no access token),
     * which leaves the analytics scope set, so the parts that run after the check can be driven.
     */
    fun refusedStart() {
        // Touching platform starts the server and sets the base URL before the analytics start
        // uses the network.
        platform
        try {
            AnalyticsService.start(RuntimeEnvironment.getApplication())
        } catch (expected: InvalidAccessTokenException) {
        }
    }

    /** Creates IxrilioService and binds it for the view's MediaController. */
    fun bindSessionService(): ServiceController<IxrilioService> {
        // The service is created after the analytics scope is set by the refused start.
        refusedStart()
        val service = Robolectric.buildService(IxrilioService::class.java).create()
        // Kept in order: the helpers below use the last one, and stopSessionServices destroys them
        // all.
        sessionServices += service
        val binder = service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
        // Robolectric returns this binder when the view binds IxrilioService, which connects its
        // MediaController.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
            ComponentName(RuntimeEnvironment.getApplication(), IxrilioService::class.java), binder
        )
        return service
    }

    /**
     * The app behind the licence check: MainActivity for the media, its view's session connected,
     * and the fragment's own start ended at the check (the access-token error event).
     */
    fun startApp(mediaId: String = "nyhetsshowen", useControls: Boolean = true): ActivityController<MainActivity> {
        // The service must be bindable before the activity starts, since the view connects during
        // start.
        bindSessionService()
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra("mediaId", mediaId).putExtra("playerId", "player-7")
        val errors = mutableListOf<ErrorEvent>()
        val app = Robolectric.buildActivity(MainActivity::class.java, intent).create()
        // Registered before start so the listener is on the player view before the fragment's
        // start reaches the check. Otherwise the refusal event would be missed. false skips child
        // fragments.
        app.get().supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, savedInstanceState: Bundle?) {
                if (f !is PlayerFragment) return
                val ixrilio = v.findViewById<IxrilioView>(R.id.player_view).ixrilio
                ixrilio.addEventListener(object : OnErrorListener {
                    override fun onError(event: ErrorEvent) {
                        errors += event
                    }
                })
                // Only switched off. Otherwise the view keeps its default.
                if (!useControls) ixrilio.useControls = false
            }
        }, false)
        app.start().postCreate(null).resume().visible()
        // Both must hold: the controller connected and the refusal delivered.
        assertTrue("start ended at the licence check", idleUntil {
            app.get().playerView().hasController() && errors.any { it.error is InvalidAccessTokenException }
        })
        return app
    }

    /**
     * The library's own host fragment, in a container of the app's activity, its session connected.
     * The fragment reads the activity's display, which Robolectric gives only to real activity contexts.
     */
    fun startSupportFragment(): Pair<MainActivity, IxrilioSupportFragment> {
        // Set only around this start and cleared in finally, even if startApp fails, so later
        // tests get the default contexts.
        System.setProperty("robolectric.createActivityContexts", "true")
        val activity = try {
            startApp().get()
        } finally {
            System.clearProperty("robolectric.createActivityContexts")
        }
        val fragment = IxrilioSupportFragment.newInstance()
        // A generated id gives the transaction a container id no layout already uses.
        val container = FrameLayout(activity).apply { id = View.generateViewId() }
        activity.addContentView(container, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // commitNow adds the fragment at once, so its playerView exists on the next line.
        activity.supportFragmentManager.beginTransaction().add(container.id, fragment).commitNow()
        assertTrue(idleUntil { fragment.playerView.hasController() })
        return activity to fragment
    }

    private val sessionServices = mutableListOf<ServiceController<IxrilioService>>()

    /** The ExoPlayer of the last session service. */
    fun sessionPlayer(): ExoPlayer = sessionServices.last().get().exoPlayer().getExoPlayer()

    fun sessionService(): IxrilioService = sessionServices.last().get()

    fun sessionServiceExo(): ExoPlayerController = sessionService().exoPlayer()

    fun exoTrackSelector(): DefaultTrackSelector = field(sessionServices.last().get().exoPlayer(), "trackSelector")

    /** Ends the session services a test created; media3 allows one live session per id. */
    fun stopSessionServices() {
        // runCatching lets the rest be destroyed when one destroy throws. Clearing leaves no
        // session for the next test.
        sessionServices.forEach { runCatching { it.destroy() } }
        sessionServices.clear()
    }

    /** What startPlayback does after the licence check: the media loaded into the session's player. */
    fun IxrilioView.load(media: ExternalMedia) {
        // Skips the licence check and loads straight into the session's player.
        mediaControllerPlayer().loadMedia(media, field(this, "playerView"))
    }

    fun IxrilioView.loadClip(seconds: Int = 60) = load(ExternalMedia(Uri.fromFile(clipFile(seconds)).toString()))

    fun MainActivity.playerView(): IxrilioView = findViewById(R.id.player_view)

    fun IxrilioView.mediaControllerPlayer(): MediaControllerPlayer = field(this, "mediaController")

    private fun IxrilioView.hasController(): Boolean = field<Any?>(mediaControllerPlayer(), "controller") != null

    fun IxrilioService.exoPlayer(): ExoPlayerController = field(this, "nativePlayer")

    @Suppress("UNCHECKED_CAST")
    fun <T> field(owner: Any, name: String): T {
        var type: Class<*>? = owner.javaClass
        while (type != null) {
            type.declaredFields.firstOrNull { it.name == name }?.let {
                it.isAccessible = true
                return it.get(owner) as T
            }
            type = type.superclass
        }
        throw NoSuchFieldException(name)
    }

    /**
     * An MPEG audio file of [seconds] of silent frames. Robolectric has no decoder for it, so
     * ExoPlayer plays it on its own clock with no renderer, as steadily as the looper's time runs.
     */
    fun clipFile(seconds: Int): File {
        // 4 bytes followed by 413 zero bytes, 417 bytes per frame.
        val frame = byteArrayOf(0xFF.toByte(), 0xFB.toByte(), 0x90.toByte(), 0x64) + ByteArray(413)
        return File.createTempFile("media", ".mp3").apply {
            deleteOnExit()
            // For 60 seconds: 60 * 44100 / 1152 = 2296 frames (integer division drops .875), 2296
            // * 417 = 957,432 bytes.
            outputStream().use { out -> repeat(seconds * 44100 / 1152) { out.write(frame) } }
        }
    }
}
