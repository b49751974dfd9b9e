/*
 * Checks that volume and mute requests made on the view's ixrilio reach the session player and
 * come back as mute and volume events. Each test loads a clip into a host started without built-in
 * controls. It then drives setVolume or mute and polls with Host.idleUntil until the player's
 * volume or the last recorded event matches, calling Host.settle between steps.
 */
package garsatix.com.gp

import com.ixrilio.android.player.event.MuteEvent
import com.ixrilio.android.player.event.VolumeEvent
import com.ixrilio.android.player.event.listener.OnMuteListener
import com.ixrilio.android.player.event.listener.OnVolumeListener
import garsatix.com.gp.Host.loadClip
import garsatix.com.gp.Host.playerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 5: volume and mute, behind the licence check, in a host without the built-in controls. */
@RunWith(RobolectricTestRunner::class)
class VolumeTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own view, listener and
     * empty event lists.
     */
    private val view = Host.startApp(useControls = false).get().playerView()
    private val player = Host.sessionPlayer()
    /**
     * Both lists keep events in arrival order, and the tests read only the last one.
     */
    private val mutes = mutableListOf<Boolean>()
    private val volumes = mutableListOf<Float>()

    init {
        view.ixrilio.addEventListener(object : OnMuteListener, OnVolumeListener {
            override fun onMute(event: MuteEvent) { mutes += event.isMuted }
            override fun onVolume(event: VolumeEvent) { volumes += event.volume }
        })
        view.loadClip()
    }

    @After
    fun stopSession() = Host.stopSessionServices()

    @Test
    fun volumeAndMuteReachThePlayerAndUnmuteRestoresTheEarlierVolume() {
        view.ixrilio.setVolume(0.4f)
        assertTrue(Host.idleUntil { player.volume == 0.4f })
        assertEquals(0.4f, volumes.last())
        Host.settle()

        view.ixrilio.mute(true)
        // Muting must bring the player to 0 even though 0.4 was set just before.
        assertTrue(Host.idleUntil { player.volume == 0f })
        assertTrue(mutes.last())
        Host.settle()
        view.ixrilio.mute(false)
        // Unmuting must bring back the 0.4 set earlier, not 1.
        assertTrue(Host.idleUntil { player.volume == 0.4f })
        assertEquals(false, mutes.last())
    }

    @Test
    fun aVolumeOfZeroCountsAsMuted() {
        view.ixrilio.setVolume(0f)
        // A volume of 0 must produce a mute event of true, and 0.7 then one of false.
        assertTrue(Host.idleUntil { mutes.lastOrNull() == true })
        Host.settle()
        view.ixrilio.setVolume(0.7f)
        assertTrue(Host.idleUntil { mutes.lastOrNull() == false })
        Host.settle()
        // After two mutes and one unmute, the test expects a player volume of 1f rather than the
        // 0.7 set before.
        view.ixrilio.mute(true)
        view.ixrilio.mute(true)
        view.ixrilio.mute(false)
        assertTrue(Host.idleUntil { player.volume == 1f })
    }
}
