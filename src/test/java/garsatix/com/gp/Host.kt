package garsatix.com.gp

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.media3.session.MediaSessionService
import com.ixrilio.android.player.IxrilioView
import com.ixrilio.android.player.exception.InvalidAccessTokenException
import com.ixrilio.android.player.internal.analytics.AnalyticsService
import com.ixrilio.android.player.internal.network.ConfigService
import com.ixrilio.android.player.internal.player.exoplayer.ExoPlayerController
import com.ixrilio.android.player.internal.player.mediacontroller.MediaControllerPlayer
import com.ixrilio.android.player.internal.service.IxrilioService
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import platform.PlatformServer
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Path
import java.time.Duration

/**
 * The host's side of a test: the platform stand-in on a free loopback port, the main looper run
 * while the player's calls finish on their own threads, and the session service bound for the
 * view (Robolectric binds no service by itself).
 */
internal object Host {
    val platform: PlatformServer by lazy {
        PlatformServer(0, Path.of("stubs/platform/catalogue.json")).also {
            System.setProperty(ConfigService.BASE_URL_PROPERTY, it.baseUrl())
        }
    }

    fun idleUntil(timeoutMs: Long = 10_000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return true
            Thread.sleep(10)
        }
        return false
    }

    /**
     * Begins behind the licence check: the player's start is refused (there is no access token),
     * which leaves the analytics scope set, so the parts that run after the check can be driven.
     */
    fun refusedStart() {
        platform
        try {
            AnalyticsService.start(RuntimeEnvironment.getApplication())
        } catch (expected: InvalidAccessTokenException) {
        }
    }

    /** Creates IxrilioService and binds it for the view's MediaController. */
    fun bindSessionService(): ServiceController<IxrilioService> {
        refusedStart()
        val service = Robolectric.buildService(IxrilioService::class.java).create()
        val binder = service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
            ComponentName(RuntimeEnvironment.getApplication(), IxrilioService::class.java), binder
        )
        return service
    }

    /** The app behind the licence check: MainActivity for the media, its view's session connected. */
    fun startApp(mediaId: String = "nyhetsshowen"): ActivityController<MainActivity> {
        val service = bindSessionService()
        sessionServices += service.get()
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra("mediaId", mediaId).putExtra("playerId", "player-7")
        val app = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        assertTrue("session connected", idleUntil { app.get().playerView().hasController() })
        return app
    }

    val sessionServices = mutableListOf<IxrilioService>()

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

    /** A WAV file of [seconds] of silence, 8 kHz mono 16-bit, that ExoPlayer plays without a codec. */
    fun wavFile(seconds: Int = 3): File {
        val samples = 8000 * seconds
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(samples * 2)
        return File.createTempFile("media", ".wav").apply {
            deleteOnExit()
            writeBytes(header.array() + ByteArray(samples * 2))
        }
    }
}
