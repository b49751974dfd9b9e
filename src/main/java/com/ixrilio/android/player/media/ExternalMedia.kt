/*
 * Describes a media item played from a URL, with optional DRM, metadata, subtitles, bitrate cap
 * and MIME type. The private primary constructor holds both ad fields. Each public constructor
 * sets at most one of them: none, an ad schedule URL, or an AdBreak waterfall. This means callers
 * can never supply both.
 */
package com.ixrilio.android.player.media

import com.ixrilio.android.player.media.ad.AdBreak
import com.ixrilio.android.player.media.drm.DrmConfig

class ExternalMedia
private constructor(
    val mediaUrl: String,
    val adScheduleUrl: String?,
    val adScheduleWaterfall: ArrayList<AdBreak>?,
    val drmConfig: DrmConfig?,
    val metadata: MediaMetadata?,
    val subtitles: ArrayList<Subtitle>?,
    val maxVideoBitrate: Int?,
    val mimeType: String?,
) : Media() {

    // The no-ad variant leaves both adScheduleUrl and adScheduleWaterfall null.
    @JvmOverloads
    constructor(
        mediaUrl: String,
        drmConfig: DrmConfig? = null,
        metadata: MediaMetadata? = null,
        subtitles: ArrayList<Subtitle>? = null,
        maxVideoBitrate: Int? = null,
        mimeType: String? = null,
    ) : this(
        mediaUrl,
        null,
        null,
        drmConfig,
        metadata,
        subtitles,
        maxVideoBitrate,
        mimeType,
    )

    // The non-null String second parameter separates this overload from the waterfall one.
    // @JvmOverloads also creates shorter Java signatures by dropping trailing defaults.
    @JvmOverloads
    constructor(
        mediaUrl: String,
        adScheduleUrl: String,
        drmConfig: DrmConfig? = null,
        metadata: MediaMetadata? = null,
        subtitles: ArrayList<Subtitle>? = null,
        maxVideoBitrate: Int? = null,
        mimeType: String? = null,
    ) : this(
        mediaUrl,
        adScheduleUrl,
        null,
        drmConfig,
        metadata,
        subtitles,
        maxVideoBitrate,
        mimeType,
    )

    // The waterfall variant is chosen by the ArrayList type of its second parameter, and
    // adScheduleUrl stays null.
    @JvmOverloads
    constructor(
        mediaUrl: String,
        adScheduleWaterfall: ArrayList<AdBreak>,
        drmConfig: DrmConfig? = null,
        metadata: MediaMetadata? = null,
        subtitles: ArrayList<Subtitle>? = null,
        maxVideoBitrate: Int? = null,
        mimeType: String? = null,
    ) : this(
        mediaUrl,
        null,
        adScheduleWaterfall,
        drmConfig,
        metadata,
        subtitles,
        maxVideoBitrate,
        mimeType,
    )
}
