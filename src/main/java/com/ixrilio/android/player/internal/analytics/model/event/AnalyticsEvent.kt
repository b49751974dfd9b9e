/*
 * Base analytics event that copies player and configuration state into private fields when it is
 * constructed and reports its name and type to AnalyticEvent. Subclasses pick the type, which
 * defaults to "player"; a null configuration leaves the config-derived fields null.
 */
package com.ixrilio.android.player.internal.analytics.model.event

import com.ixrilio.android.player.internal.BasePlayer
import com.ixrilio.android.player.internal.analytics.model.AnalyticEvent
import com.ixrilio.android.player.internal.analytics.model.AnalyticEventMetadata
import com.ixrilio.android.player.internal.network.model.PlayerConfig

internal open class AnalyticsEvent(
    event: String,
    player: BasePlayer<*>,
    ovpConfig: PlayerConfig?,
    type: String = "player",
    metadata: AnalyticEventMetadata = AnalyticEvent.defaultMetadata()
) : AnalyticEvent(
    metadata = metadata,
    player = player
) {
    private val event: String = event
    private val type: String = type
    private val externalMediaId: String? = null
    /**
     * Read once at construction, so later media changes never reach this event.
     */
    private val mediaSessionId: String? = player.getCurrentMedia()?.sessionId
    private val preload: String? = ovpConfig?.preload
    /**
     * Only an autoplay value of exactly 1 gives true; a null config gives false.
     */
    private val autoplay: Boolean = ovpConfig?.autoplay == 1
    /**
     * The config value wins; player.isLive() is asked only when the config or its live flag is
     * null.
     */
    private val live: Boolean? = ovpConfig?.live ?: player.isLive()
    private val dvr: Boolean? = ovpConfig?.dvr
    private val source: String? = ovpConfig?.sourceUrl
    private val downlinkMbs: Int? = null
    private val playerId: String? = ovpConfig?.metadata?.playerId
    private val mediaId: String? = ovpConfig?.metadata?.mediaId
    private val siteId: String? = ovpConfig?.metadata?.siteId
    private val siteGroupId: String? = ovpConfig?.metadata?.sitegroupId

    /* Il campo eventType deve avere valore player o ads.
    * Il valore viene impostato dalla classe che estende AnalyticsEvent
    * */
    override val eventName: String get() = this.event
    override val eventType: String get() = this.type

}
