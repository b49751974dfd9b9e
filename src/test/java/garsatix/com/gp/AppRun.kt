/*
 * Drives MainActivity through its whole start under Robolectric and records what the screen shows
 * and every failure along the way, for other tests and for a direct run. start builds the activity
 * with the media id and an optional player id as extras. It runs every lifecycle step through
 * keepRefusal, so a throw is recorded and the next step still runs. A fragment lifecycle callback
 * attaches an error listener to each player view created after create, and the main looper is then
 * idled until an error arrives or ten seconds pass. Afterwards sheetState, title and report read
 * the result, and run points the library at a local PlatformServer before starting.
 */
package garsatix.com.gp

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.ixrilio.android.player.IxrilioView
import com.ixrilio.android.player.event.ErrorEvent
import com.ixrilio.android.player.event.listener.OnErrorListener
import com.ixrilio.android.player.internal.network.ConfigService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import platform.PlatformServer
import java.nio.file.Path

/**
 * The app's start as its user sees it, with Robolectric as the Android host: starts MainActivity
 * for a media id and player id, runs the main looper, and keeps what the screen shows and what the
 * player reported. Robolectric binds the session service for real (robolectric.bindRealServices).
 * With no access token the start is refused at the licence check; each refusal is kept and the run
 * goes on until the player reports an error or the time runs out.
 *
 * README: mvn -q test -Dtest=AppRun -DmediaId=nyhetsshowen -DplayerId=player-7
 */
@RunWith(RobolectricTestRunner::class)
class AppRun {
    /**
     * Throwables in the order they were thrown; report labels the first "refused" and each later
     * one "then".
     */
    val refusals = mutableListOf<Throwable>()
    val errors = mutableListOf<ErrorEvent>()
    /**
     * Assigned in start, so reading it before start throws UninitializedPropertyAccessException.
     */
    lateinit var activity: MainActivity

    fun start(mediaId: String, playerId: String?) {
        // Set before the activity is built so service binding during the steps sees it. Because
        // every step is wrapped, the clear at the end of start is reached even when the steps
        // throw.
        System.setProperty("robolectric.bindRealServices", "true")
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("mediaId", mediaId)
        // A null playerId adds no extra at all, but an empty string is still put; AppStartTest
        // shows an empty id ends in the default one.
        if (playerId != null) intent.putExtra("playerId", playerId)
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent)
        // create is wrapped because it can throw. controller.get() still returns the activity
        // instance afterwards, so the later steps and reads have an activity to work on.
        keepRefusal { controller.create() }
        activity = controller.get()
        // Registered only after create, so only fragment views created in later steps or looper
        // turns get the listener; the false argument leaves child fragment managers out.
        activity.supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, savedInstanceState: Bundle?) {
                v.findViewById<IxrilioView>(R.id.player_view).ixrilio.addEventListener(object : OnErrorListener {
                    override fun onError(event: ErrorEvent) {
                        errors += event
                    }
                })
            }
        }, false)
        listOf({ controller.start() }, { controller.postCreate(null) }, { controller.resume() }, { controller.visible() })
            .forEach { step -> keepRefusal { step() } }
        // The deadline is 10 000 ms from now, and the looper is idled every 10 ms. The loop stops
        // at the first error event, although one idle can add more than one event.
        val end = System.currentTimeMillis() + 10_000
        while (errors.isEmpty() && System.currentTimeMillis() < end) {
            keepRefusal { shadowOf(Looper.getMainLooper()).idle() }
            Thread.sleep(10)
        }
        System.clearProperty("robolectric.bindRealServices")
    }

    /**
     * Catches every Throwable, errors included, and keeps it instead of letting the step end the
     * run.
     */
    private fun keepRefusal(step: () -> Unit) {
        try {
            step()
        } catch (e: Throwable) {
            refusals += e
        }
    }

    fun sheetState(): Int = BottomSheetBehavior.from(activity.findViewById<View>(R.id.bottomSheet)).state

    fun title(): String = activity.findViewById<TextView>(R.id.mediaTitle).text.toString()

    fun report(): String = buildString {
        // Only expanded and hidden get names; any other state prints as its number, for example 4
        // for STATE_COLLAPSED.
        val sheet = mapOf(BottomSheetBehavior.STATE_EXPANDED to "expanded", BottomSheetBehavior.STATE_HIDDEN to "hidden")
        appendLine("sheet: ${sheet[sheetState()] ?: sheetState()}")
        appendLine("title: ${title()}")
        for (id in listOf(R.id.player_view, R.id.button_togglePlay, R.id.button_toggleSound, R.id.button_fullscreen, R.id.button_exitPlayer)) {
            val view = activity.findViewById<View>(id)
            // Each line gives the resource entry name, the view's class, isShown (the view and all
            // its ancestors are visible) and isEnabled.
            appendLine("${activity.resources.getResourceEntryName(id)}: ${view.javaClass.simpleName}, shown=${view.isShown}, enabled=${view.isEnabled}")
        }
        refusals.forEachIndexed { i, e -> appendLine("${if (i == 0) "refused" else "then"}: ${e.javaClass.simpleName}: ${e.message}") }
        errors.forEach { appendLine("player error: ${it.localizedMessage} (${it.error.javaClass.simpleName}: ${it.error.message})") }
    }

    @Test
    fun run() {
        // The catalogue path, media id and player id come from system properties with defaults,
        // which is how the README command overrides them with -D.
        val catalogue = Path.of(System.getProperty("catalogue", "stubs/platform/catalogue.json"))
        // use closes the server when the block ends, whether or not start or report throws.
        PlatformServer(0, catalogue).use { platform ->
            System.setProperty(ConfigService.BASE_URL_PROPERTY, platform.baseUrl())
            start(System.getProperty("mediaId", "nyhetsshowen"), System.getProperty("playerId"))
            println("platform stand-in at ${platform.baseUrl()}, config requests: ${platform.configRequests()}")
            print(report())
        }
    }
}
