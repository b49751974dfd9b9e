/*
 * Holds the fields of one legacy analytics event, which are filled either directly or by the
 * secondary constructor from an event name, a player and an optional config; name is marked
 * @Transient.
 */
package com.ixrilio.android.player.internal.analytics.legacy.model

import com.ixrilio.android.player.internal.BasePlayer
import com.ixrilio.android.player.internal.network.model.PlayerConfig

/**
 * Wrapper for analytics events ready to be queued.
 */
data class LegacyAnalyticsEvent (
    @Transient val name: String,
    var categoryId: String? = null,
    var playerId: String? = null,
    var siteId: String? = null,
    var sitegroupId: String? = null,
    var mediaId: String? = null,
    var source: String? = null,
    var videoType: String? = null, // "vod", "live"
    var autoplay: Boolean? = null,
    val muted: Boolean? = null,
    val sessionId: String? = null,
) {
    /**
     * The name is the enum name in lowercase, so DISPLAY gives "display". A null config leaves the
     * ids and source null, videoType "vod" and autoplay false, because only live == true gives
     * "live" and only autoplay == 1 gives true.
     */
    constructor(eventName: EventName, player: BasePlayer<*>, config: PlayerConfig?) : this (
        name = eventName.name.lowercase(),
        categoryId = config?.metadata?.categoryId,
        playerId = config?.metadata?.playerId,
        siteId = config?.metadata?.siteId,
        sitegroupId = config?.metadata?.sitegroupId,
        mediaId = config?.metadata?.mediaId,
        source = config?.sourceUrl,
        videoType = if (config?.live == true) "live" else "vod",
        autoplay = (config?.autoplay == 1),
        muted = player.isMuted(),
        sessionId = LegacyEventMetadata.create().sessionId
    )
}
