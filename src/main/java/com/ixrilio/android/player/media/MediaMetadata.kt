/*
 * Holds optional title, subtitle and poster text and converts them to Media3 MediaMetadata,
 * parsing the poster string as the artwork Uri.
 */
package com.ixrilio.android.player.media

import android.net.Uri

data class MediaMetadata(
    val title: String?,
    val subtitle: String?,
    val posterImage: String?,
) {

    internal fun toAndroidMetadata(): androidx.media3.common.MediaMetadata =
        androidx.media3.common.MediaMetadata.Builder()
            .setTitle(title)
            .setSubtitle(subtitle)
            .setArtworkUri(posterImage?.let { Uri.parse(it) })
            .build()
}
