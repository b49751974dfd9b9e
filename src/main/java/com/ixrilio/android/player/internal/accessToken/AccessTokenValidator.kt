/*
 * Reads a signed token from the app's manifest meta-data, decodes the key id from its header and
 * asks ConfigService whether that key id is valid; validate runs these three steps in that order.
 * The preference key "last.failed.validation" is the only state shared between calls. It holds the
 * time of the first failure that was not an InvalidAccessTokenException, and a confirmed valid
 * token erases it.
 */
package com.ixrilio.android.player.internal.accessToken

import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64
import com.ixrilio.android.player.exception.InvalidAccessTokenException
import com.ixrilio.android.player.internal.accessToken.model.JwtHeader
import com.ixrilio.android.player.internal.network.ConfigService
import com.ixrilio.android.player.internal.network.gson.GsonHelper
import com.ixrilio.android.player.internal.storage.PreferenceStorage

/**
 * Validates the access token declared in the AndroidManifest.xml against the backend.
 * If the backend cannot be reached, the time of the first failed attempt is persisted to local storage
 * and the token is accepted until that failure is older than 3 days.
 * The companion object exposes two methods:
 *   - readTokenFromManifest: Reads and returns the token from the AndroidManifest.xml.
 *   - extractKeyId: Returns the key id from the header of the token.
 */
class AccessTokenValidator {

    companion object AccessTokenReader {
        private const val ACCESS_TOKEN_META_KEY = "com.ixrilio.accessToken"
        /**
         * Int arithmetic gives 259,200,000 ms, which fits in an Int; it is widened to Long when
         * subtracted from the current time.
         */
        private const val VALIDATION_INTERVAL_MS = 3 * 24 * 60 * 60 * 1000  // 3 days

        fun readTokenFromManifest(context: Context): String {
            return try {
                val ai = context.packageManager.getApplicationInfo(
                    context.packageName, PackageManager.GET_META_DATA
                )
                // A key that is present but has no string value yields an empty string. When the
                // app declares no meta-data at all, metaData is null and the call throws the
                // NullPointerException handled below.
                ai.metaData.getString(ACCESS_TOKEN_META_KEY) ?: ""
            } catch (e: PackageManager.NameNotFoundException) {
                throw InvalidAccessTokenException(
                    "Missing access token. Please make sure you have added a <meta-data> to your AndroidManifest with the name \"$ACCESS_TOKEN_META_KEY\"."
                )
            } catch (e: NullPointerException) {
                throw InvalidAccessTokenException(
                    "No value provided for <meta-data> \"$ACCESS_TOKEN_META_KEY\".."
                )
            }
        }

        fun extractKeyId(jwt: String): String {
            return try {
                // Only the first dot-separated segment, the header, is decoded. Any failure in
                // splitting, decoding or Gson parsing is turned into InvalidAccessTokenException
                // by the catch below.
                val headerBase64 = jwt.split(".")[0]
                val headerDecoded = String(
                    Base64.decode(headerBase64, Base64.DEFAULT),
                    Charsets.UTF_8
                )
                val jwtHeader = GsonHelper.fromString(headerDecoded, JwtHeader::class.java)
                jwtHeader.kid
            } catch (e: Exception) {
                throw InvalidAccessTokenException(
                    "Parsing access token has failed. Please make sure you have provided a valid token in your AndroidManifest."
                )
            }
        }
    }

    @Throws(InvalidAccessTokenException::class)
    suspend fun validate(context: Context) {
        try {
            val accessToken = readTokenFromManifest(context = context)
            val keyId = extractKeyId(jwt = accessToken)
            val isValid = ConfigService.isTokenValid(keyId = keyId)
            if (isValid) {
                // Erasing the stamp means the next outage starts a fresh grace window instead of
                // reusing an old failure time.
                PreferenceStorage.clear(context, "last.failed.validation")
            } else {
                throw InvalidAccessTokenException("The access token is invalid.")
            }
        } catch (e: Exception) {
            // A missing or unparseable token, or a negative answer from the backend, is rethrown
            // at once. Only other exceptions, such as a failed network call, fall through to the
            // grace-period logic.
            if (e is InvalidAccessTokenException) {
                throw e
            }
            val failTimestamp = PreferenceStorage.getLong(context, "last.failed.validation")
            val now = System.currentTimeMillis()
            // -1 is treated as "no failure stored", so the current time is saved and validation
            // passes without throwing.
            if (failTimestamp == -1L) {
                PreferenceStorage.putLong(context, "last.failed.validation", now)
            } else if (now - VALIDATION_INTERVAL_MS > failTimestamp) {
                throw InvalidAccessTokenException("Failed to connect to server for validating the access token.")
            }
        }
    }
}
