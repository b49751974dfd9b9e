/*
 * Checks the app's start up to the point where the licence check refuses it, running AppRun
 * against the shared platform server from Host. The @Before shuts down AnalyticsService so each
 * test starts it as a new process would. Each test starts the app with a media id and a player id.
 * It then checks the sheet, the title, the last config request the server received and the errors
 * AppRun recorded.
 */
package garsatix.com.gp

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.ixrilio.android.player.IxrilioView
import com.ixrilio.android.player.exception.InvalidAccessTokenException
import com.ixrilio.android.player.exception.IxrilioConfigException
import com.ixrilio.android.player.internal.analytics.AnalyticsService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 1: the app's start, as its user runs it, ends at the licence check. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * The server is shared, so configRequests accumulates across tests, and each test reads only
     * last().
     */
    private val platform = Host.platform

    @Before
    fun freshProcess() = AnalyticsService.shutdown()

    @Test
    fun startShowsTheSheetFetchesTheConfigAndEndsWithTheAccessTokenError() {
        // start returns once an error has been reported or its ten seconds have passed.
        val run = AppRun().apply { start("nyhetsshowen", "player-7") }

        assertEquals(BottomSheetBehavior.STATE_EXPANDED, run.sheetState())
        assertEquals("Nyhetsshowen - Direkt varje vardagsmorgon", run.title())
        assertTrue(run.activity.findViewById<IxrilioView>(R.id.player_view).isShown)
        // The request path is mediaId/playerId, here "nyhetsshowen/player-7".
        assertEquals("nyhetsshowen/player-7", platform.configRequests().last())
        // The refusal appears twice: as the first throwable AppRun caught and as the single error
        // event, which carries the user-facing message; single() fails if there is more than one
        // event.
        assertTrue(run.refusals.first() is InvalidAccessTokenException)
        assertEquals(listOf("The access token is invalid."), run.errors.map { it.localizedMessage })
        assertTrue(run.errors.single().error is InvalidAccessTokenException)
    }

    @Test
    fun emptyPlayerIdKeepsTheDefaultAndUnknownMediaGivesTheConfigError() {
        val run = AppRun().apply { start("nosuchmedia", "") }
        // The empty player id was put as an extra, yet the request uses YOUR_IXRILIO_PLAYER_ID. An
        // unknown media id then ends in one IxrilioConfigException event.
        assertEquals("nosuchmedia/YOUR_IXRILIO_PLAYER_ID", platform.configRequests().last())
        assertEquals(listOf("The player configuration could not be loaded."), run.errors.map { it.localizedMessage })
        assertTrue(run.errors.single().error is IxrilioConfigException)
    }
}
