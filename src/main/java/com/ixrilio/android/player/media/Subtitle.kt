/*
 * Describes one subtitle track: label, URL and optional MIME type.
 */
package com.ixrilio.android.player.media

data class Subtitle(
        val label: String,
        val subtitleUrl: String,
        val mimeType: String? = null
)
