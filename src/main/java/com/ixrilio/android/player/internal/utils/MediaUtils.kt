/*
 * Translates ExoPlayer's playback state into the integer codes used for Ixrilio.State, and picks a
 * MIME type for a media or subtitle URL from its file extension. The state code depends on both
 * playWhenReady and the ExoPlayer state. Known extensions come from a fixed table, and anything
 * else goes to the platform MIME map.
 */
package com.ixrilio.android.player.internal.utils

import android.webkit.MimeTypeMap
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import java.util.Locale

internal object MediaUtils {

    // Results are the states read by MediaPlayerStateMapper:
    // 0 idle, 1 buffering, 2 playing, 3 paused, 4 completed
    fun mapExoPlayerState(playWhenReady: Boolean, exoPlayerPlaybackState: Int): Int {
        return when (exoPlayerPlaybackState) {
            Player.STATE_IDLE -> 0
            Player.STATE_BUFFERING -> 1
            // READY is split by playWhenReady, so (true, STATE_READY) gives 2 and (false,
            // STATE_READY) gives 3.
            Player.STATE_READY -> {
                if (playWhenReady) {
                    2
                } else {
                    3
                }
            }
            Player.STATE_ENDED -> 4
            else -> throw IllegalStateException("Unknown ExoPlayer state!")
        }
    }

    fun getMimeType(mediaUrl: String): String {
        // The table compares the extension with its case unchanged, while the fallback lowercases
        // it first. A URL without a known extension yields the string "unknown".
        return when (MimeTypeMap.getFileExtensionFromUrl(mediaUrl)) {
            "srt" -> MimeTypes.APPLICATION_SUBRIP
            "vtt" -> MimeTypes.TEXT_VTT
            "ass" -> MimeTypes.TEXT_SSA
            "ssa" -> MimeTypes.TEXT_SSA
            "ttml" -> MimeTypes.APPLICATION_TTML
            "xml" -> MimeTypes.APPLICATION_TTML
            "dfxp" -> MimeTypes.APPLICATION_TTML
            "mpd" -> MimeTypes.APPLICATION_MPD
            "ism" -> MimeTypes.APPLICATION_SS
            "mp4" -> MimeTypes.VIDEO_MP4
            "m3u8" -> MimeTypes.APPLICATION_M3U8
            else ->
                MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(
                        MimeTypeMap.getFileExtensionFromUrl(mediaUrl).lowercase(Locale.getDefault())
                    )
                    ?: "unknown"
        }
    }
}
