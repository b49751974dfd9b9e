/*
 * Carries a token id for validation, serialized by Gson with the keys token_id and rnd; when no
 * random value is passed, generate() supplies one, and factor defaults to 1.
 */
package com.ixrilio.android.player.internal.network.model

import com.google.gson.annotations.SerializedName

/**
 * Data class representing a token validation request.
 */
data class TokenValidationRequest(
    @SerializedName("token_id")
    val tokenId: String,
    @SerializedName("rnd")
    val random: String = generate(),
    val factor: Int = 1
) {
    private companion object {
        const val RANDOM_LENGTH = 11
        const val ALPHA_NUMERIC_STRING = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"

        /**
         * Builds a random alphanumeric string of [RANDOM_LENGTH] characters.
         */
        fun generate(): String {
            val builder = StringBuilder()
            var count = RANDOM_LENGTH
            // The post-decrement test runs the body exactly RANDOM_LENGTH times: count is checked
            // at 11, 10, down to 1, and the loop stops when it reads 0.
            while (count-- != 0) {
                // Math.random() is in [0, 1), so the truncated product is an index from 0 to 61 of
                // the 62 characters.
                val character = (Math.random() * ALPHA_NUMERIC_STRING.length).toInt()
                builder.append(ALPHA_NUMERIC_STRING[character])
            }
            return builder.toString()
        }
    }
}
