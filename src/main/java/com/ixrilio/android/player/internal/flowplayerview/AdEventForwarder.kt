/*
 * Turns ad callbacks from the playback controller into dispatcher events and shows or hides the
 * player controls around ad playback. Every callback builds a new event object and passes it to
 * EventDispatcher, and the Legacy variants build that event without an AdType. Content pause and
 * content resume bracket an ad break. Content pause fires the break-start event and hides the
 * controls, and content resume fires break-complete and shows them again. Ad errors skip the
 * dispatcher and go to ErrorHandler.
 */
package com.ixrilio.android.player.internal.flowplayerview

import com.ixrilio.android.player.Ixrilio
import com.ixrilio.android.player.event.AdBreakCompleteEvent
import com.ixrilio.android.player.event.AdBreakStartEvent
import com.ixrilio.android.player.event.AdClickEvent
import com.ixrilio.android.player.event.AdCompleteEvent
import com.ixrilio.android.player.event.AdPauseEvent
import com.ixrilio.android.player.event.AdResumeEvent
import com.ixrilio.android.player.event.AdSkipEvent
import com.ixrilio.android.player.event.AdStartEvent
import com.ixrilio.android.player.internal.PlaybackController
import com.ixrilio.android.player.internal.event.handler.EventDispatcher
import com.ixrilio.android.player.media.ad.AdType
import com.google.ads.interactivemedia.v3.api.AdError

/**
 * Forwards ad-related lifecycle callbacks from the playback layer to the
 * event dispatcher and player controls host.
 *
 * Implements [PlaybackController.AdListener].
 */
internal class AdEventForwarder(
    private val eventHandler: EventDispatcher,
    private val ixrilio: Ixrilio,
    private val playerControlsHost: PlayerControlsHost,
    private val errorHandler: ErrorHandler
) : PlaybackController.AdListener {

    override fun onAdPauseLegacy() {
        eventHandler.onAdPause(AdPauseEvent())
        // Controls reappear on an ad pause only when the player's playbackState is not PLAYING; if
        // the player still reports PLAYING, the controls are left as they are.
        if (ixrilio.playbackState != Ixrilio.State.PLAYING)
            playerControlsHost.showControls()
    }

    override fun onContentResume() {
        eventHandler.onAdBreakComplete(AdBreakCompleteEvent())
        playerControlsHost.showControls()
    }

    override fun onAdSkipLegacy() {
        eventHandler.onAdSkip(AdSkipEvent())
    }

    override fun onAdClickLegacy() {
        eventHandler.onAdClick(AdClickEvent())
    }

    /**
     * The legacy callbacks send events with no AdType. The variants taking an AdType carry the type but
     * otherwise behave the same.
     */
    override fun onAdStartLegacy() {
        eventHandler.onAdStart(AdStartEvent())
    }

    override fun onAdStart(type: AdType) {
        eventHandler.onAdStart(AdStartEvent(type))
    }

    override fun onAdResumeLegacy() {
        eventHandler.onAdResume(AdResumeEvent())
        // Hiding on resume undoes the show done by the pause callbacks, and onAdResume repeats it
        // for the typed variant, so these pause and resume pairs should be changed together.
        playerControlsHost.hideControls()
    }

    override fun onContentPause() {
        eventHandler.onAdBreakStart(AdBreakStartEvent())
        playerControlsHost.hideControls()
    }

    override fun onAdSkip(type: AdType) {
        eventHandler.onAdSkip(AdSkipEvent(type))
    }

    override fun onAdClick(type: AdType) {
        eventHandler.onAdClick(AdClickEvent(type))
    }

    override fun onAdComplete(type: AdType) {
        eventHandler.onAdComplete(AdCompleteEvent(type))
    }

    override fun onAdCompleteLegacy() {
        eventHandler.onAdComplete(AdCompleteEvent())
    }

    override fun onAdResume(type: AdType) {
        eventHandler.onAdResume(AdResumeEvent(type))
        playerControlsHost.hideControls()
    }

    override fun onAdPause(type: AdType) {
        eventHandler.onAdPause(AdPauseEvent(type))
        if (ixrilio.playbackState != Ixrilio.State.PLAYING)
            playerControlsHost.showControls()
    }

    override fun onAdError(error: AdError) {
        // Ad errors produce no ad event; the error is handed only to ErrorHandler.
        errorHandler.handleError(error)
    }
}
