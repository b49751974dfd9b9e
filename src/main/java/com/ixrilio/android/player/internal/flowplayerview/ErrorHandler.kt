/*
 * Turns exceptions raised around the player view into user-facing error events, analytics reports
 * and playback-state changes. handleError picks a branch by the exception's runtime type. Each
 * branch loads a localized message from resources, sends it through EventDispatcher and reports
 * the exception to AnalyticsService. Every branch except ad errors then sets the shared state
 * holder to IDLE.
 */
package com.ixrilio.android.player.internal.flowplayerview

import android.content.Context
import androidx.media3.common.PlaybackException
import com.ixrilio.android.R
import com.ixrilio.android.player.Ixrilio
import com.ixrilio.android.player.event.AdErrorEvent
import com.ixrilio.android.player.event.ErrorEvent
import com.ixrilio.android.player.exception.BuiltInControlException
import com.ixrilio.android.player.exception.IxrilioConfigException
import com.ixrilio.android.player.exception.InvalidAccessTokenException
import com.ixrilio.android.player.internal.analytics.AnalyticsService
import com.ixrilio.android.player.internal.event.handler.EventDispatcher
import com.google.ads.interactivemedia.v3.api.AdError

/**
 * Holds the collaborators the handler needs: the context resolves message strings, and the other
 * three receive events, state and control changes.
 */
internal class ErrorHandler(
    private val eventHandler: EventDispatcher,
    private val stateHolder: IxrilioViewStateHolder,
    private val context: Context,
    private val playerControlsHost: PlayerControlsHost
) {
    fun handleError(error: Exception) {
        // The first matching type wins, so an exception matching several types is handled only by
        // the earliest branch.
        when (error) {
            is AdError -> {
                val message = context.getString(R.string.ixrilio_error_ad)
                // Ad errors go to the separate ad-error callback and leave the playback state
                // unchanged.
                eventHandler.onAdError(AdErrorEvent(error, message))

                AnalyticsService.reportError(error, "Ad error.")
            }
            is PlaybackException -> {
                val message = context.getString(R.string.ixrilio_error_playback)
                eventHandler.onError(ErrorEvent(error, message))

                AnalyticsService.reportError(error, "PlaybackException error.")

                // Resetting to IDLE tells the state holder that playback stopped after the
                // failure.
                stateHolder.update(playbackState = Ixrilio.State.IDLE)
            }
            is InvalidAccessTokenException -> {
                val message = context.getString(R.string.ixrilio_error_access_token)
                eventHandler.onError(ErrorEvent(error, message))

                AnalyticsService.reportError(error, "Invalid access token error.")

                stateHolder.update(playbackState = Ixrilio.State.IDLE)
            }
            is IxrilioConfigException -> {
                val message = context.getString(R.string.ixrilio_error_config)
                eventHandler.onError(ErrorEvent(error, message))

                AnalyticsService.reportError(error, "Ixrilio config error.")

                stateHolder.update(playbackState = Ixrilio.State.IDLE)
            }
            is BuiltInControlException -> {
                val message = context.getString(R.string.ixrilio_error_controls)
                eventHandler.onError(ErrorEvent(error, message))

                AnalyticsService.reportError(error, "Failed to load built-in controls.")

                // The controls are hidden before the state changes to IDLE.
                playerControlsHost.hideControls()
                stateHolder.update(playbackState = Ixrilio.State.IDLE)
            }
            else -> {
                val message = context.getString(R.string.ixrilio_error_unspecified)
                eventHandler.onError(ErrorEvent(error, message))

                AnalyticsService.reportError(error, "Unknown error: this shouldn't have happened! Find its root and handle it individually.")

                stateHolder.update(playbackState = Ixrilio.State.IDLE)
            }
        }
    }
}
