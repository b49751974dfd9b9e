/*
 * Rebuilds a controller-supplied MediaItem into a playable one. It copies requestMetadata.mediaUri
 * into the item's URI and, when request extras exist, adds an ads configuration and a DRM
 * configuration read as Parcelables under fixed keys.
 */
package com.ixrilio.android.player.internal.service

import android.net.Uri
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.common.util.Util
import com.ixrilio.android.player.media.drm.DrmConfig

internal object MediaItemMapper {
    fun toPlayableItem(mediaItem: MediaItem): MediaItem = mediaItem
        .buildUpon()
        .setUri(mediaItem.requestMetadata.mediaUri)
        .apply {
            // Without extras, the only change to the item is the URI copy.
            mediaItem.requestMetadata.extras?.let {
                applyAdsConfig(it)
                applyDrmConfig(it)
            }
        }
        .build()


    private fun MediaItem.Builder.applyDrmConfig(bundle: Bundle) {
        @Suppress("DEPRECATION")
        val privateDrmConfig = bundle.getParcelable<DrmConfig>("DrmConfig")
        privateDrmConfig?.run {
            // Util.getDrmUuid returns null for a scheme string it does not recognise, and in that
            // case no DRM configuration is set.
            Util.getDrmUuid(scheme.value)?.let {
                MediaItem.DrmConfiguration.Builder(it).apply {
                    setLicenseUri(licenseUrl)
                    setMultiSession(multiSession)
                    // License request headers are set only when keyRequestProperties is non-null.
                    keyRequestProperties?.let { setLicenseRequestHeaders(it) }
                }.build().also { setDrmConfiguration(it) }
            }
        }
    }

    private fun MediaItem.Builder.applyAdsConfig(bundle: Bundle) {
        @Suppress("DEPRECATION")
        bundle.getParcelable<Uri>("AdsConfig")?.let {
            setAdsConfiguration(MediaItem.AdsConfiguration.Builder(it).build())
        }
    }
}
