/*
 * A process-wide singleton that turns callbacks from the attached player into analytics events,
 * batches them in a thread-safe queue and uploads them on its own coroutine scope. Every event
 * path needs a player set through attachPlayer, and nothing is uploaded until start has created an
 * active scope; until then, drained events go back into the queue. The queue is flushed once it
 * holds four events or when an event is forced, and a failed upload puts its batch back. Display
 * and view events also go to LegacyAnalyticsService, which needs the media config from setConfig.
 * shutdown flushes one last time and then cancels the scope.
 */
package com.ixrilio.android.player.internal.analytics

import android.content.Context
import androidx.media3.common.PlaybackException
import com.ixrilio.android.player.Ixrilio
import com.ixrilio.android.player.extensions.toAdType
import com.ixrilio.android.player.internal.BasePlayer
import com.ixrilio.android.player.internal.PlaybackController
import com.ixrilio.android.player.internal.analytics.legacy.LegacyAnalyticsService
import com.ixrilio.android.player.internal.analytics.legacy.LegacyEventSender
import com.ixrilio.android.player.internal.analytics.legacy.model.EventName
import com.ixrilio.android.player.internal.analytics.model.AnalyticEvent
import com.ixrilio.android.player.internal.analytics.model.PlayerEventType
import com.ixrilio.android.player.internal.analytics.model.details.AnalyticsDetail
import com.ixrilio.android.player.internal.analytics.model.details.AnalyticsDetailProgress
import com.ixrilio.android.player.internal.analytics.model.details.AnalyticsDetailVolume
import com.ixrilio.android.player.internal.analytics.model.details.AnalyticsDetailsError
import com.ixrilio.android.player.internal.analytics.model.event.AdAnalyticsEvent
import com.ixrilio.android.player.internal.analytics.model.event.AnalyticsEvent
import com.ixrilio.android.player.internal.analytics.util.ThreadSafeList
import com.ixrilio.android.player.internal.network.model.PlayerConfig
import com.ixrilio.android.player.internal.player.PlayerControls
import com.ixrilio.android.player.internal.utils.Logger
import com.ixrilio.android.player.track.model.AudioTrack
import com.ixrilio.android.player.track.model.SubtitleTrack
import com.ixrilio.android.player.track.model.VideoTrack
import com.google.ads.interactivemedia.v3.api.Ad
import com.google.ads.interactivemedia.v3.api.AdError
import com.google.ads.interactivemedia.v3.api.AdEvent
import java.lang.reflect.Modifier
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal object AnalyticsService : PlaybackController.PlaybackListener, PlayerControls.VolumeChangeListener {
    /**
     * Interval between position reports while playing, used by the loop in startTimeUpdates.
     */
    private const val TIME_UPDATE_DELAY_MS = 5000L
    /**
     * Batch threshold checked after each add: the third queued event waits, and the fourth drains
     * and sends all four.
     */
    private const val MAX_PENDING_EVENTS = 4

    /**
     * Uncaught failures in coroutines on the scope, such as uploads or the time-update loop,
     * become a forced ERROR event through reportError, which launches another send.
     */
    private val exceptionHandler = object : CoroutineExceptionHandler, AbstractCoroutineContextElement(CoroutineExceptionHandler) {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            reportError(exception)
        }
    }

    /**
     * Null until start runs; shutdown cancels it without clearing it, so start's isActive check
     * builds a new one.
     */
    private var scope: CoroutineScope? = null
    private var timeUpdateJob: Job? = null

    private val eventSender = EventUploader()
    /**
     * Shared by callers and upload coroutines, which add failed batches back to it.
     */
    private val eventQueue = ThreadSafeList<AnalyticEvent>()

    private val legacyTracker = LegacyEventSender()
    private val legacyService = LegacyAnalyticsService(legacyTracker)
    private var playerState: Ixrilio.State? = null

    private var mediaConfig: PlayerConfig? = null
    private var enabled = true
    private var currentPlayer: BasePlayer<*>? = null

    /**
     * Until setConfig runs again, legacy events are logged and dropped, and new events carry a
     * null config.
     */
    fun clearConfig() {
        legacyService.reset()
        mediaConfig = null
    }

    fun shutdown() {
        // The queue is drained before the scope is cancelled, so one last send is launched while
        // the scope is still active. That send is not cancellable, so cancelling the scope below
        // doesn't stop it before it runs.
        sendEvents(eventQueue.drain(), NonCancellable)
        legacyService.reset()
        // The job is a child of the scope, so cancelling the scope next would also stop it.
        timeUpdateJob?.cancel()
        scope?.cancel()
        legacyService.setScope(null)
    }

    /**
     * A media change emits both the new CAN_PLAY event and the legacy DISPLAY event.
     */
    override fun onMediaChanged() {
        trackEvent(PlayerEventType.CAN_PLAY)
        trackLegacyEvent(EventName.DISPLAY)
    }

    override fun onVolumeChange(volume: Float) {
        // With no player this counts as unmuted, but trackEvent then drops the event anyway.
        val isMuted = currentPlayer?.isMuted() == true
        val detail = AnalyticsDetailVolume(volume, isMuted)
        trackEvent(PlayerEventType.VOLUME_CHANGE, detail)
    }

    /**
     * Of the track callbacks, only video track selection produces an event; the others do nothing.
     */
    override fun onAudioTrackSelected(track: AudioTrack) = Unit
    override fun onAudioTracksChanged(tracks: java.util.ArrayList<AudioTrack>) = Unit
    override fun onSubtitleTrackSelected(track: SubtitleTrack) = Unit
    override fun onVideoTracksChanged(tracks: java.util.ArrayList<VideoTrack>) = Unit
    override fun onVideoTrackSelected(track: VideoTrack) {
        trackEvent(PlayerEventType.QUALITY_CHANGE)
    }
    override fun onSubtitleTracksChanged(tracks: java.util.ArrayList<SubtitleTrack>) = Unit

    override fun onPlayerError(error: PlaybackException) {
        // Carries the player's own error code and the full stack trace as text.
        val detail = AnalyticsDetailsError(
            errorMessage = error.message,
            errorCode = error.errorCode,
            stackTrace = error.stackTraceToString()
        )
        trackEvent(PlayerEventType.ERROR, detail)
    }

    override fun onPlaybackStateChanged(newState: Int) = Unit

    /**
     * A state that was just set is reported again if it arrives twice. COMPLETED is forced so
     * ENDED and everything queued before it go out at once instead of waiting for a batch of four.
     */
    fun onStateChanged(newState: Ixrilio.State) {
        when(newState) {
            Ixrilio.State.BUFFERING -> trackEvent(PlayerEventType.PROGRESS)
            Ixrilio.State.PLAYING -> {
                trackLegacyEvent(EventName.VIEW)
                trackEvent(PlayerEventType.PLAYING)
            }
            Ixrilio.State.PAUSED -> trackEvent(PlayerEventType.PAUSE)
            Ixrilio.State.COMPLETED -> trackEvent(PlayerEventType.ENDED, forced = true)
            Ixrilio.State.HALTED -> trackEvent(PlayerEventType.HALTED)
            else -> Unit
        }
        playerState = newState
    }

    /**
     * A plain Throwable has no playback error code, so 0 is sent; a given message replaces the
     * exception's own. The event is always forced.
     */
    fun reportError(error: Throwable, message: String? = null) {
        val detail = AnalyticsDetailsError(
            errorMessage = message ?: error.message,
            errorCode = 0,
            stackTrace = error.stackTraceToString()
        )
        trackEvent(PlayerEventType.ERROR, detail, forced = true)
    }

    /**
     * The event name is the enum name in lower case, so TIME_UPDATE becomes "time_update". With no
     * attached player the event is silently dropped.
     */
    fun trackEvent(eventName: PlayerEventType, detail: AnalyticsDetail? = null, forced: Boolean = false) {
        currentPlayer?.let {
            AnalyticsEvent(
                eventName.name.lowercase(),
                it,
                mediaConfig
            ).also { event ->
                event.detail = detail
                enqueueEvent(event, forced)
            }
        }
    }

    private fun trackLegacyEvent(
        eventName: EventName
    ) {
        // Needs both a config and a player and logs which one is missing.
        mediaConfig?.let {
            currentPlayer?.let { player ->
                legacyService.trackEvent(eventName, player, it)
            } ?: Logger.log("LegacyAnalyticsService", "Player not ready")
        } ?: Logger.log("LegacyAnalyticsService", "Not a Ixrilio media")
    }

    fun onAdEvent(adType: AdEvent.AdEventType, ad: Ad?) {
        // Progress ticks are not reported; every other ad event type is.
        if(adType == AdEvent.AdEventType.AD_PROGRESS) return

        val player = currentPlayer ?: return

        // The name is prefixed, so STARTED becomes "ads/started". The config comes from the player
        // rather than mediaConfig. With a null ad, the type string is the text "null".
        enqueueEvent(
            AdAnalyticsEvent(
                "ads/${adType.name.lowercase()}",
                player,
                player.getNetworkConfig(),
                ad?.toAdType().toString(),
                ad?.adPodInfo?.maxDuration?.toInt(),
                adRemainingSeconds = null,
                adMuted = player.isMuted(),
                adDurationSeconds = ad?.duration?.toInt()
            )
        )
    }

    /**
     * Ad errors are queued without forcing, so they wait for a full batch.
     */
    fun onAdError(adError: AdError) {
        val player = currentPlayer ?: return
        // Break time and duration both use the content duration; remaining is duration minus
        // position, so 60000 and 15000 give 45000, in the player's units.
        enqueueEvent(
            AdAnalyticsEvent(
                event = "ads/ad-error",
                player,
                player.getNetworkConfig(),
                null,
                adMuted = player.isMuted(),
                adErrorReason = adError.message,
                adVastError = adError.errorType.name,
                adVastErrorType = adError.errorCode.errorNumber,
                adBreakTime = player.getDuration().toInt(),
                adDurationSeconds = player.getDuration().toInt(),
                adRemainingSeconds = (player.getDuration() - player.getCurrentPosition()).toInt()
            )
        )
    }

    /**
     * A forced event flushes everything pending, not just itself. While the scope is inactive,
     * drained events come back, so the size stays at four or more and each later add tries another
     * send.
     */
    private fun enqueueEvent(event: AnalyticEvent, forced: Boolean = false) {
        eventQueue.add(event)
        Logger.log("HealthService", "Event added to queue: ${event.eventName.lowercase()}.")
        if (eventQueue.size() >= MAX_PENDING_EVENTS || forced) {
            Logger.log("HealthService", "Preparing to send ${eventQueue.size()} events")
            sendEvents(eventQueue.drain())
        }
    }

    /**
     * The scope is checked before emptiness, so an empty list with no scope appends nothing and
     * just logs.
     */
    private fun sendEvents(eventsToSend: List<AnalyticEvent>, context: CoroutineContext = EmptyCoroutineContext) {
        if(scope?.isActive != true){
            Logger.log("HealthService", "CoroutineScope not ready, events will be sent later")
            eventQueue.addAll(eventsToSend)
            return
        }
        if (eventsToSend.isEmpty()){
            Logger.log("HealthService", "No events to send")
            return
        }

        Logger.log("HealthService", "Sending ${eventsToSend.size} events:[${eventsToSend.joinToString(", ") { it.eventName.lowercase() }}]")

        // Runs on the main dispatcher under the supervisor job. A failed batch is only re-queued
        // and is not retried until the next flush.
        scope?.launch(context) {
            val success = eventSender.upload(eventsToSend)
            if (!success) {
                eventQueue.addAll(eventsToSend)
            }
        }
    }

    private fun Any.dumpFields(): String {
        val builder = StringBuilder()
        this.appendFields(builder, this.javaClass)
        return builder.toString().trimEnd()
    }

    private fun Any.appendFields(builder: StringBuilder, clazz: Class<*>?) {
        clazz ?: return
        clazz.declaredFields.forEach {
            it.isAccessible = true
            if (!Modifier.isStatic(it.modifiers)) {
                try {
                    val value = it.get(this)
                    builder.append("${it.name}: $value\n")
                } catch (e: IllegalAccessException) {
                    builder.append("${it.name}: [Cannot Access]\n")
                }
            }
        }
        appendFields(builder, clazz.superclass)
    }

    /**
     * Replaces the stored player without detaching the previous one; the volume listener is added
     * only if the player implements PlayerControls.
     */
    fun attachPlayer(player: BasePlayer<*>) {
        this.currentPlayer = player
        player.addPlaybackListener(this)
        if (player is PlayerControls) player.addVolumeChangeListener(this)
    }

    /**
     * Clearing the player makes every later event call a no-op until a player is attached again.
     */
    fun detachPlayer(player: BasePlayer<*>){
        player.removePlaybackListener(this)
        if (player is PlayerControls) player.removeVolumeChangeListener(this)
        this.currentPlayer = null
    }

    // Polls every second; while the player is playing, reports the position every TIME_UPDATE_DELAY_MS.
    private fun startTimeUpdates() {
        // Stops a second polling loop from starting while one is running.
        if (timeUpdateJob?.isActive == true) return
        timeUpdateJob = scope?.launch {
            while (isActive) {
                // Only while the player is playing does this report the position and then wait
                // the full five seconds. Any other state makes it check again after one second, so
                // reports resume within a second of playback.
                if (currentPlayer?.getPlaybackState() == PlaybackController.STATE_PLAYING) {
                    // Falls back to 0 if the player is detached between the state check and this
                    // read.
                    val currentPosition = currentPlayer?.getCurrentPosition() ?: 0L
                    trackEvent(PlayerEventType.TIME_UPDATE, AnalyticsDetailProgress(currentPosition))
                    delay(TIME_UPDATE_DELAY_MS)
                } else {
                    delay(1000)
                }
            }
        }
    }

    /**
     * Does nothing while a scope is active. The supervisor job keeps one failed child from
     * cancelling the others, and the handler reports it. Events queued before this call stay
     * queued until the next flush.
     */
    internal fun start(context: Context) {
        if (scope?.isActive == true) return
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Main + exceptionHandler)
        AnalyticsInfo.init(context, scope!!)
        startTimeUpdates()
        legacyService.setScope(scope)
    }

    /**
     * Resets the legacy service before a new config replaces the old one.
     */
    internal fun setConfig(config: PlayerConfig) {
        legacyService.reset()
        this.mediaConfig = config
    }
}
