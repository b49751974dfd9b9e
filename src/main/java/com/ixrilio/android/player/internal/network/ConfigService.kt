package com.ixrilio.android.player.internal.network

import com.ixrilio.android.player.internal.analytics.legacy.model.LegacyAnalyticsEvent
import com.ixrilio.android.player.internal.analytics.model.AnalyticEvent
import com.ixrilio.android.player.internal.network.gson.GsonHelper
import com.ixrilio.android.player.internal.network.model.PlayerConfig
import com.ixrilio.android.player.internal.network.model.ServerOffset
import com.ixrilio.android.player.internal.network.model.TokenValidationRequest
import com.ixrilio.android.player.internal.network.model.analytics.AnalyticsEventsRequest
import com.ixrilio.android.player.internal.network.model.analytics.LegacyAnalyticsRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Call
import java.io.IOException

/**
 * The platform's HTTP service: player config, access token validation, server time and analytics
 * intake. Calls run on the IO dispatcher. The base URL is the platform's unless the system property
 * [BASE_URL_PROPERTY] names another one.
 */
internal object ConfigService {
    const val BASE_URL_PROPERTY = "com.ixrilio.platformUrl"
    private const val DEFAULT_BASE_URL = "https://api.ixrilio.com"

    /**
     * This is read on every access, so setting the system property later redirects the next call
     * without a restart.
     */
    private val baseUrl: String
        get() = System.getProperty(BASE_URL_PROPERTY) ?: DEFAULT_BASE_URL

    private data class TokenValidationResult(val valid: Boolean)

    /**
     * A non-2xx status becomes an IOException, so callers catching IOException treat HTTP errors
     * like lost connections; a missing body yields an empty string.
     */
    private suspend fun execute(call: Call): String = withContext(Dispatchers.IO) {
        call.execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code} for ${call.request().url}")
            response.body?.string().orEmpty()
        }
    }

    /**
     * Throws when the platform can't be reached or knows no such media.
     */
    suspend fun fetchConfig(mediaId: String, playerId: String): PlayerConfig {
        val body = execute(HttpCalls.newGetCall("$baseUrl/config", mapOf("media_id" to mediaId, "player_id" to playerId)))
        return GsonHelper.fromString(body, PlayerConfig::class.java)
    }

    /**
     * False when the platform refuses the token; throws when it can't be reached.
     */
    suspend fun isTokenValid(keyId: String): Boolean = withContext(Dispatchers.IO) {
        // This bypasses execute, so a refused status returns false instead of throwing; only a
        // transport failure throws.
        HttpCalls.postJson("$baseUrl/token/validate", TokenValidationRequest(tokenId = keyId)).execute().use { response ->
            response.isSuccessful &&
                GsonHelper.fromString(response.body?.string(), TokenValidationResult::class.java).valid
        }
    }

    /**
     * The offset of this device's clock from the platform's, in milliseconds, or null when the
     * platform can't be reached.
     */
    suspend fun fetchServerTime(): Long? = try {
        val serverTime = GsonHelper.fromString(execute(HttpCalls.newGetCall("$baseUrl/time")), ServerOffset::class.java)
        // A positive value means this device is ahead: a device time of 1,000,500 ms against a
        // platform time of 1,000,000 ms gives 500.
        System.currentTimeMillis() - serverTime.millisUtc
    } catch (e: IOException) {
        null
    }

    /**
     * Whether the platform took the events.
     */
    suspend fun uploadEvents(events: List<AnalyticEvent>): Boolean =
        post("$baseUrl/analytics/events", AnalyticsEventsRequest(events))

    /**
     * Whether the platform took the event. Its name, left out of the body, goes in the path.
     */
    suspend fun send(event: LegacyAnalyticsEvent): Boolean =
        post("$baseUrl/analytics/legacy/${event.name}", LegacyAnalyticsRequest(event))

    /**
     * Any IOException, an HTTP error status included, reports false; the response body is ignored.
     */
    private suspend fun post(url: String, body: Any): Boolean = try {
        execute(HttpCalls.postJson(url, body))
        true
    } catch (e: IOException) {
        false
    }
}
