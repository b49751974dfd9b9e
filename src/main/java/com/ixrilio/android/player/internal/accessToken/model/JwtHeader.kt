/*
 * Holds the three header fields of a token, which Gson fills from decoded JSON.
 */
package com.ixrilio.android.player.internal.accessToken.model

internal data class JwtHeader(
    val kid: String,
    val typ: String,
    val alg: String,
)
