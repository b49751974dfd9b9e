package garsatix.com.gp

import android.os.Looper
import com.ixrilio.android.player.internal.network.ConfigService
import org.robolectric.Shadows.shadowOf
import platform.PlatformServer
import java.nio.file.Path

/**
 * The host's side of a test: the platform stand-in on a free loopback port, and running the main
 * looper while the player's network calls finish on their own threads.
 */
object Host {
    val platform: PlatformServer by lazy {
        PlatformServer(0, Path.of("stubs/platform/catalogue.json")).also {
            System.setProperty(ConfigService.BASE_URL_PROPERTY, it.baseUrl())
        }
    }

    fun idleUntil(timeoutMs: Long = 10_000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            Thread.sleep(10)
        }
        return false
    }
}
