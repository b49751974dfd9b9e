/*
 * A FrameLayout that builds and wires the whole player: a media3 PlayerView, a
 * MediaControllerPlayer, an event dispatcher, a shared state holder, the control view, an error
 * handler and the IxrilioImpl exposed as ixrilio. The collaborators share one state holder and one
 * EventDispatcher, and coroutine work runs in one main-thread scope whose uncaught errors are
 * reported to AnalyticsService. Lifecycle callbacks arrive through IxrilioLifecycleObserver: pause
 * stops monitoring and detaches the controls, resume restarts them and emits the state again, and
 * destroy cancels the scope and releases the player. Attaching to a window records the activity
 * and rebuilds the fullscreen controller when needed.
 */
package com.ixrilio.android.player

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.media3.ui.PlayerView
import com.ixrilio.android.player.event.MuteEvent
import com.ixrilio.android.player.event.VolumeEvent
import com.ixrilio.android.player.exception.BuiltInControlException
import com.ixrilio.android.player.internal.accessToken.AccessTokenValidator
import com.ixrilio.android.player.internal.analytics.AnalyticsService
import com.ixrilio.android.player.internal.analytics.model.PlayerEventType
import com.ixrilio.android.player.internal.control.PlayerControlBridge
import com.ixrilio.android.player.internal.control.PlayerControlView
import com.ixrilio.android.player.internal.event.handler.EventDispatcher
import com.ixrilio.android.player.internal.flowplayerview.AdEventForwarder
import com.ixrilio.android.player.internal.flowplayerview.DefaultIxrilioViewStateHolder
import com.ixrilio.android.player.internal.flowplayerview.ErrorHandler
import com.ixrilio.android.player.internal.flowplayerview.IxrilioImpl
import com.ixrilio.android.player.internal.flowplayerview.PlaybackLifecycle
import com.ixrilio.android.player.internal.flowplayerview.IxrilioViewStateHolder
import com.ixrilio.android.player.internal.flowplayerview.PlaybackMonitor
import com.ixrilio.android.player.internal.flowplayerview.PlaybackStateEmitter
import com.ixrilio.android.player.internal.flowplayerview.PlayerControlsHost
import com.ixrilio.android.player.internal.flowplayerview.TrackEventForwarder
import com.ixrilio.android.player.internal.fullscreen.FullscreenController
import com.ixrilio.android.player.internal.lifecycle.PlayerLifecycleListener
import com.ixrilio.android.player.internal.player.PlayerControls
import com.ixrilio.android.player.internal.player.mediacontroller.MediaControllerPlayer
import com.ixrilio.android.player.internal.utils.Logger
import com.ixrilio.android.player.lifecycle.IxrilioLifecycleObserver
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class IxrilioView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
    ) : FrameLayout(context, attrs, defStyleAttr), PlayerControls.VolumeChangeListener,
    PlayerControlView.ErrorListener, PlayerLifecycleListener, PlayerControlsHost {
    /**
     * Keeps the listener given to setOnKeyListener, which also passes it to the superclass, so
     * module code can read it.
     */
    internal var onKeyListener: View.OnKeyListener? = null
    private val playerView: PlayerView

    private val exceptionHandler: UncaughtErrorHandler
    private val coroutineScope: CoroutineScope
    private val eventHandler: EventDispatcher
    private val playbackStateEmitter: PlaybackStateEmitter
    private val viewState: IxrilioViewStateHolder
    private val mediaController: MediaControllerPlayer
    private val playerControlView: PlayerControlView
    private val controlsManager: PlayerControlBridge
    private val errorHandler: ErrorHandler
    val ixrilio: Ixrilio

    private val trackEventForwarder: TrackEventForwarder
    private val adEventForwarder: AdEventForwarder
    private val playbackMonitor: PlaybackMonitor

    /**
     * A cast, not a stored field. It only holds because ixrilio is always built as
     * IxrilioImpl in init.
     */
    private val playbackLifecycle: PlaybackLifecycle
        get() = ixrilio as PlaybackLifecycle

    init {
        playerView = PlayerView(context)


        // Placed in the scope under CoroutineExceptionHandler.Key, so the scope uses it for
        // exceptions that no coroutine catches.
        exceptionHandler = UncaughtErrorHandler(CoroutineExceptionHandler.Key)
        // With a SupervisorJob, one failing child coroutine does not cancel its siblings or the
        // scope. Dispatchers.Main runs the coroutines on the main thread, where views may be
        // touched.
        coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main + exceptionHandler)
        eventHandler = EventDispatcher()
        playbackStateEmitter = PlaybackStateEmitter(eventHandler, this)
        // The state holder is built before the media controller, error handler and IxrilioImpl,
        // because each of them takes it as an argument.
        viewState = DefaultIxrilioViewStateHolder(playbackStateEmitter)
        mediaController = MediaControllerPlayer(context, viewState, this, eventHandler, playerView)


        playerControlView = PlayerControlView(context, this)
        controlsManager = PlayerControlBridge()
        errorHandler =
            ErrorHandler(eventHandler, viewState, context, this)
        ixrilio = IxrilioImpl(
            playerView,
            errorHandler,
            coroutineScope,
            viewState,
            eventHandler,
            context,
            mediaController,
            this
        )
        // These forwarders and the monitor are built after ixrilio, because AdEventForwarder and
        // PlaybackMonitor take it as an argument.
        trackEventForwarder = TrackEventForwarder(
            eventHandler,
            errorHandler,
            viewState
        )
        adEventForwarder = AdEventForwarder(
            eventHandler,
            ixrilio, this,
            errorHandler
        )
        playbackMonitor =
            PlaybackMonitor(coroutineScope, ixrilio, eventHandler, viewState)

        playerView.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
        // Turns off the built-in media3 controller; the controls shown are the PlayerControlView
        // that attachControls adds.
        playerView.useController = false
        playerView.setBackgroundColor(Color.BLACK)
        // The player view is added first, so a control view added later draws above it.
        addView(playerView)

        // Lets the lifecycle observer deliver onPause, onResume and onDestroy to this view.
        IxrilioLifecycleObserver.registerListener(this)

        // releaseResources removes these same three listeners.
        mediaController.addPlaybackListener(trackEventForwarder)
        mediaController.addVolumeChangeListener(this)
        mediaController.addAdListener(adEventForwarder)
    }

    private fun releaseResources() {
        mediaController.removePlaybackListener(trackEventForwarder)
        mediaController.removeAdListener(adEventForwarder)
        mediaController.removeVolumeChangeListener(this)
        // After the listeners are removed, the player itself is released through the IxrilioImpl
        // cast.
        this.playbackLifecycle.release()
    }

    override fun attachControls() {
        // Loads the control at most once, using the token from the manifest, the configured
        // control config and the current volume. detachControls resets isLoaded, so a later attach
        // loads the control again.
        if (!playerControlView.isLoading && !playerControlView.isLoaded) {

                val accessTokenReader = AccessTokenValidator
                playerControlView.loadControl(
                    accessTokenReader.readTokenFromManifest(context), viewState.get()
                        .controlConfig, mediaController.getVolume()
                )
        }

        // The parent check stops the same view from being added twice, since Android refuses a
        // child that already has a parent.
        if (playerControlView.parent == null) {
            addView(playerControlView)
            controlsManager.attach(ixrilio, playerControlView)
        }
    }

    override fun detachControls() {
        if (playerControlView.parent != null) {
            removeView(playerControlView)
            controlsManager.detach()
            // Clearing this flag makes the next attachControls load the control again.
            playerControlView.isLoaded = false
        }
    }

    override fun hideControls() {
        // GONE only hides the control view and keeps it attached; showControls makes it visible
        // again.
        playerControlView.setVisibility(GONE)
    }

    override fun onAttachedToWindow() {
        Logger.log(TAG, "onAttachedToWindow")
        AnalyticsService.start(getContext())
        // A DISPLAY event is sent every time the view is attached to a window.
        AnalyticsService.trackEvent(PlayerEventType.DISPLAY, null, true)

        super.onAttachedToWindow()

        val parentView = getParent() as View
        // The activity is only recorded when the parent's context is an Activity; otherwise any
        // activity stored earlier is kept.
        if (parentView.context is Activity) {
            viewState.update(currentActivity = parentView.context as Activity)
        }

        if (viewState.get().currentActivity != null) {
            /* We only want to create a new fullscreen manager if there isn't one or
             * there is one, but the activity on it isn't the same as the current activity.
             */
            if (viewState.get().fullscreenManager != null &&
                (viewState.get().fullscreenManager as FullscreenController).currentActivity
                == viewState.get().currentActivity
            ) {
                // When the controller already belongs to this activity, it is kept and the
                // fullscreen state is not reapplied.
                return
            }

            // The new controller is bound to the current activity, and the stored isFullscreen
            // value is then applied to it. For example, if the view moves to a new activity while
            // in fullscreen, the new controller calls enterFullscreen.
            viewState.update(fullscreenManager = FullscreenController(this, viewState.get().currentActivity!!))
            when (viewState.get().isFullscreen) {
                true -> viewState.get().fullscreenManager?.enterFullscreen()
                false -> viewState.get().fullscreenManager?.exitFullscreen()
            }
        }
    }

    override fun onDestroy() {
        Logger.log(TAG, "OnDestroy")
        // The scope is cancelled first, so no coroutine keeps running while the listeners and the
        // player are released.
        coroutineScope.cancel()

        releaseResources()
    }

    override fun onPause() {
        Logger.log(TAG, "OnPause")
        // Stopped here and started again in onResume.
        playbackMonitor.stop()

        if (viewState.get().shouldPauseOnBackground) {
            this.ixrilio.pause()
        }

        // Keeps the state the player had in the foreground; onResume emits the change from it.
        viewState.update(lastForegroundPlaybackState = viewState.get().playbackState)

        if (viewState.get().useControls) {
            // Only the bridge is detached here; the control view stays in the layout, and onResume
            // attaches the bridge again.
            controlsManager.detach()
        }
    }

    override fun onPlayerControlError(error: BuiltInControlException) {
        // A control error is handled first, and then playback is stopped.
        errorHandler.handleError(error)
        this.ixrilio.stop()
    }

    override fun onResume() {
        Logger.log(TAG, "OnResume")
        // On resume the media controller comes first, then picture-in-picture restore, then
        // monitoring, then controls, and the state is emitted last.
        mediaController.onAppResume()
        this.playbackLifecycle.restoreAfterPip()

        playbackMonitor.start()

        if (viewState.get().useControls) {
            controlsManager.attach(ixrilio, playerControlView)
        }

        // Emits the change from the state kept on pause, so listeners see the current state after a
        // resume.
        playbackStateEmitter.dispatchStateChange(viewState.get().lastForegroundPlaybackState, viewState.get().playbackState)
    }

    override fun onStart() {
        Logger.log(TAG, "OnStart")
    }

    override fun onStop() {
        Logger.log(TAG, "OnStop")
    }

    override fun onVolumeChange(volume: Float) {
        // A volume of exactly 0f sends MuteEvent(true), and any other value sends false. For
        // example, 0.5 gives MuteEvent(false) and then VolumeEvent(0.5). The mute event is always
        // sent before the volume event.
        eventHandler.onMute(MuteEvent(volume == 0f))
        eventHandler.onVolume(VolumeEvent(volume))
    }

    override fun showControls() {
        playerControlView.setVisibility(VISIBLE)
    }

    override fun setOnKeyListener(listener: View.OnKeyListener?) {
        onKeyListener = listener
        super.setOnKeyListener(listener)
    }

    private class UncaughtErrorHandler(key: CoroutineExceptionHandler.Key) : AbstractCoroutineContextElement(key),
        CoroutineExceptionHandler {
        /**
         * The error is only reported and not thrown again; because of the supervisor job, the
         * scope and its other coroutines keep running.
         */
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            AnalyticsService.reportError(
                exception,
                "Uncaught error in IxrilioView's CoroutineScope"
            )
        }
    }

    companion object {
        private const val TAG = "IxrilioView"
    }
}
