/*
 * Builds Media3 MediaItem objects from a media URL plus optional subtitles, DRM config, metadata
 * and an ad source. The three public entry points differ only in the ad URI they pass to
 * buildMediaItem: none, a data URI that holds the given VMAP text inline, or a parsed ad tag URL.
 * The ad URI and the DRM config travel in the request metadata extras bundle under the keys
 * "AdsConfig" and "DrmConfig", so any code that reads them back must use those exact keys.
 */
package com.ixrilio.android.player.internal.media

import android.net.Uri
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.common.util.Util
import com.ixrilio.android.player.internal.utils.MediaUtils
import com.ixrilio.android.player.media.MediaMetadata
import com.ixrilio.android.player.media.Subtitle
import com.ixrilio.android.player.media.drm.DrmConfig

internal object MediaItemFactory {

    fun createMediaItem(
        mediaUrl: String,
        mimeType: String?,
        subtitles: ArrayList<Subtitle>?,
        drmConfig: DrmConfig?,
        mediaMetadata: MediaMetadata?
    ): MediaItem {
        val mediaUri = Uri.parse(mediaUrl)

        return buildMediaItem(mediaUri, mimeType, null, subtitles, drmConfig, mediaMetadata)
    }

    fun createMediaItemWithVmap(
        mediaUrl: String,
        mimeType: String?,
        vmapFile: String,
        subtitles: ArrayList<Subtitle>?,
        drmConfig: DrmConfig?,
        metadata: MediaMetadata?
    ): MediaItem {
        val mediaUri = Uri.parse(mediaUrl)
        // The VMAP document is embedded as a data: URI with MIME type "text", so it can go
        // wherever a URL is expected without hosting the XML anywhere.
        val vmapUri = Util.getDataUriForString("text", vmapFile)

        return buildMediaItem(mediaUri, mimeType, vmapUri, subtitles, drmConfig, metadata)
    }

    fun createMediaItemWithAdTag(
        mediaUrl: String,
        mimeType: String?,
        adTagUrl: String,
        subtitles: ArrayList<Subtitle>?,
        drmConfig: DrmConfig?,
        mediaMetadata: MediaMetadata?
    ): MediaItem {
        val mediaUri = Uri.parse(mediaUrl)
        val adTagUri = Uri.parse(adTagUrl)

        return buildMediaItem(mediaUri, mimeType, adTagUri, subtitles, drmConfig, mediaMetadata)
    }

    private fun buildMediaItem(
        mediaUri: Uri,
        mimeType: String?,
        adTagUri: Uri?,
        subtitles: ArrayList<Subtitle>?,
        drmConfig: DrmConfig?,
        metadata: MediaMetadata?
    ): MediaItem {
        // A subtitle without a MIME type gets one inferred from its URL, and a null subtitle list
        // becomes an empty list rather than null.
        val subtitleConfigs = subtitles?.map { subtitle ->
            MediaItem.SubtitleConfiguration.Builder(Uri.parse(subtitle.subtitleUrl))
                .setMimeType(subtitle.mimeType ?: MediaUtils.getMimeType(subtitle.subtitleUrl))
                .setLabel(subtitle.label)
                .build()
        }.orEmpty()

        val requestMetadata = MediaItem.RequestMetadata.Builder().setMediaUri(mediaUri)
        val extras = Bundle()

        // The "AdsConfig" entry is written only when an ad URI exists, so its absence marks an
        // item without ads.
        if (adTagUri != null) {
            extras.putParcelable("AdsConfig", adTagUri)
        }

        val mediaItemBuilder = MediaItem.Builder()
            .setUri(mediaUri)
            .setSubtitleConfigurations(subtitleConfigs)
            .setMimeType(mimeType ?: MediaUtils.getMimeType(mediaUri.toString()))

        metadata?.let { mediaItemBuilder.setMediaMetadata(it.toAndroidMetadata()) }
        drmConfig?.let { extras.putParcelable("DrmConfig", it) }

        // Extras are attached after both the ad and the DRM entries are in the bundle, and the
        // bundle is always set, even when it is empty.
        requestMetadata.setExtras(extras)
        mediaItemBuilder.setRequestMetadata(requestMetadata.build())

        return mediaItemBuilder.build()
    }
}
