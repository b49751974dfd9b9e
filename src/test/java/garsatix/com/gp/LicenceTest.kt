package garsatix.com.gp

import android.os.Bundle
import com.ixrilio.android.player.exception.InvalidAccessTokenException
import com.ixrilio.android.player.internal.accessToken.AccessTokenValidator
import com.ixrilio.android.player.internal.network.ConfigService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 11: the access token check refuses in every case this project can reach. No token is made. */
@RunWith(RobolectricTestRunner::class)
class LicenceTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun manifestMetaData(metaData: Bundle?) {
        // Writes the meta-data that readTokenFromManifest reads. null means the application has no
        // meta-data at all.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo.metaData = metaData
    }

    private fun refusal(): String = assertThrows(InvalidAccessTokenException::class.java) {
        runBlocking { AccessTokenValidator().validate(app) }
    }.message!!

    @Test
    fun theTokenIsReadFromTheManifestAndEveryCaseRefuses() {
        // No meta-data bundle gives the missing-value message, with its two dots as written.
        assertEquals("No value provided for <meta-data> \"com.ixrilio.accessToken\"..", refusal())

        manifestMetaData(Bundle())
        // A bundle without the key reads as "", which is refused as unparsable rather than as
        // missing.
        assertEquals("", AccessTokenValidator.readTokenFromManifest(app))
        assertEquals(PARSE_FAILED, refusal())

        manifestMetaData(Bundle().apply { putString("com.ixrilio.accessToken", "not-a-token") })
        assertEquals("not-a-token", AccessTokenValidator.readTokenFromManifest(app))
        assertEquals(PARSE_FAILED, refusal())
    }

    @Test
    fun thePlatformRefusesTokens() {
        // Touching platform sets the base URL before the check asks the server.
        Host.platform
        assertFalse(runBlocking { ConfigService.isTokenValid("any-key-id") })
    }

    private companion object {
        const val PARSE_FAILED = "Parsing access token has failed. Please make sure you have provided a valid token in your AndroidManifest."
    }
}
