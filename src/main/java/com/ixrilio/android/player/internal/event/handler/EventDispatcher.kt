/*
 * Fans player and ad events out to each registered listener that implements the matching callback
 * interface. Callers register and unregister EventListener instances through addListener and
 * removeListener, which share one concurrent set. An event source then calls the On* callbacks on
 * this dispatcher as if it were a single listener. Each callback walks the set and forwards the
 * same event object to the members whose runtime type matches, so one listener can take many event
 * kinds by implementing several interfaces. Registration may happen before or during dispatch,
 * since the set tolerates changes while an event is being delivered.
 */
package com.ixrilio.android.player.internal.event.handler

import com.ixrilio.android.player.event.AdBreakCompleteEvent
import com.ixrilio.android.player.event.AdBreakStartEvent
import com.ixrilio.android.player.event.AdClickEvent
import com.ixrilio.android.player.event.AdCompleteEvent
import com.ixrilio.android.player.event.AdErrorEvent
import com.ixrilio.android.player.event.AdPauseEvent
import com.ixrilio.android.player.event.AdResumeEvent
import com.ixrilio.android.player.event.AdSkipEvent
import com.ixrilio.android.player.event.AdStartEvent
import com.ixrilio.android.player.event.AudioTrackSelectEvent
import com.ixrilio.android.player.event.AudioTracksEvent
import com.ixrilio.android.player.event.BufferEvent
import com.ixrilio.android.player.event.CompleteEvent
import com.ixrilio.android.player.event.DurationChangeEvent
import com.ixrilio.android.player.event.ErrorEvent
import com.ixrilio.android.player.event.FullscreenEvent
import com.ixrilio.android.player.event.HaltEvent
import com.ixrilio.android.player.event.IdleEvent
import com.ixrilio.android.player.event.LiveEvent
import com.ixrilio.android.player.event.MuteEvent
import com.ixrilio.android.player.event.OvpMetadataEvent
import com.ixrilio.android.player.event.PauseEvent
import com.ixrilio.android.player.event.PlayEvent
import com.ixrilio.android.player.event.ProgressEvent
import com.ixrilio.android.player.event.SpeedEvent
import com.ixrilio.android.player.event.SubtitleTrackSelectEvent
import com.ixrilio.android.player.event.SubtitleTracksEvent
import com.ixrilio.android.player.event.VideoTrackSelectEvent
import com.ixrilio.android.player.event.VideoTracksEvent
import com.ixrilio.android.player.event.VolumeEvent
import com.ixrilio.android.player.event.listener.EventListener
import com.ixrilio.android.player.event.listener.OnAdBreakCompleteListener
import com.ixrilio.android.player.event.listener.OnAdBreakStartListener
import com.ixrilio.android.player.event.listener.OnAdClickListener
import com.ixrilio.android.player.event.listener.OnAdCompleteListener
import com.ixrilio.android.player.event.listener.OnAdErrorListener
import com.ixrilio.android.player.event.listener.OnAdPauseListener
import com.ixrilio.android.player.event.listener.OnAdResumeListener
import com.ixrilio.android.player.event.listener.OnAdSkipListener
import com.ixrilio.android.player.event.listener.OnAdStartListener
import com.ixrilio.android.player.event.listener.OnAudioTrackSelectListener
import com.ixrilio.android.player.event.listener.OnAudioTracksListener
import com.ixrilio.android.player.event.listener.OnBufferListener
import com.ixrilio.android.player.event.listener.OnCompleteListener
import com.ixrilio.android.player.event.listener.OnDurationChangeListener
import com.ixrilio.android.player.event.listener.OnErrorListener
import com.ixrilio.android.player.event.listener.OnFullscreenListener
import com.ixrilio.android.player.event.listener.OnHaltListener
import com.ixrilio.android.player.event.listener.OnIdleListener
import com.ixrilio.android.player.event.listener.OnLiveStateListener
import com.ixrilio.android.player.event.listener.OnMuteListener
import com.ixrilio.android.player.event.listener.OnOvpMetadataListener
import com.ixrilio.android.player.event.listener.OnPauseListener
import com.ixrilio.android.player.event.listener.OnPlayListener
import com.ixrilio.android.player.event.listener.OnProgressListener
import com.ixrilio.android.player.event.listener.OnSpeedListener
import com.ixrilio.android.player.event.listener.OnSubtitleTrackSelectListener
import com.ixrilio.android.player.event.listener.OnSubtitleTracksListener
import com.ixrilio.android.player.event.listener.OnVideoTrackSelectListener
import com.ixrilio.android.player.event.listener.OnVideoTracksListener
import com.ixrilio.android.player.event.listener.OnVolumeListener
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Implements each listener interface it forwards, so it can be handed to an event source in place
 * of a single listener and relay every callback to all interested subscribers.
 */
internal class EventDispatcher: OnAdBreakCompleteListener, OnAdBreakStartListener, OnAdClickListener,
    OnAdCompleteListener, OnAdErrorListener, OnAdPauseListener, OnAdResumeListener, OnAdSkipListener,
    OnAdStartListener, OnBufferListener, OnCompleteListener, OnErrorListener, OnIdleListener,
    OnFullscreenListener, OnPauseListener, OnPlayListener, OnMuteListener, OnVolumeListener,
    OnSpeedListener, OnVideoTracksListener, OnSubtitleTracksListener, OnAudioTracksListener,
    OnAudioTrackSelectListener, OnSubtitleTrackSelectListener, OnVideoTrackSelectListener,
    OnOvpMetadataListener, OnProgressListener, OnDurationChangeListener, OnLiveStateListener,
    OnHaltListener {

    /**
     * A copy-on-write set lets dispatch iterate a snapshot, so a callback that adds or removes
     * listeners changes the set only for later events and raises no
     * ConcurrentModificationException. Iteration follows insertion order. Each mutation copies the
     * backing array, which suits a set that is written rarely and read on every event.
     */
    private val listeners = CopyOnWriteArraySet<EventListener>()

    /**
     * Adding a listener that is already present (by equals) leaves the set unchanged, so it is
     * never notified twice for one event. A listener implementing none of the On* interfaces is
     * stored, but no callback below ever reaches it.
     */
    fun addListener(eventListener: EventListener) {
        listeners.add(eventListener)
    }

    /**
     * Removing a listener that was never added does nothing, and a removal made during a dispatch
     * takes effect from the next event.
     */
    fun removeListener(eventListener: EventListener) {
        listeners.remove(eventListener)
    }

    /**
     * Every forwarding method follows this pattern: iterate the snapshot, skip members whose type
     * lacks the interface, and pass the same event instance unchanged. If a listener throws, the
     * exception leaves forEach, and the listeners after it in insertion order do not receive that
     * event.
     */
    override fun onHalt(event: HaltEvent) = listeners.forEach { if (it is OnHaltListener) it.onHalt(event) }

    override fun onLiveStateChange(event: LiveEvent) = listeners.forEach { if (it is OnLiveStateListener) it.onLiveStateChange(event) }

    override fun onDurationChange(event: DurationChangeEvent) = listeners.forEach { if (it is OnDurationChangeListener) it.onDurationChange(event) }

    /**
     * Like the others, this makes a full pass over the set with a type check per member. Its cost
     * grows with the total number of listeners, not just with those that handle progress.
     */
    override fun onProgressChange(event: ProgressEvent) = listeners.forEach { if (it is OnProgressListener) it.onProgressChange(event) }

    override fun onOvpMetadata(event: OvpMetadataEvent) = listeners.forEach { if (it is OnOvpMetadataListener) it.onOvpMetadata(event) }

    override fun onSubtitleTrackSelect(event: SubtitleTrackSelectEvent) = listeners.forEach { if (it is OnSubtitleTrackSelectListener) it.onSubtitleTrackSelect(event) }

    override fun onAudioTrackSelect(event: AudioTrackSelectEvent) = listeners.forEach { if (it is OnAudioTrackSelectListener) it.onAudioTrackSelect(event) }

    override fun onVideoTrackSelect(event: VideoTrackSelectEvent) = listeners.forEach { if (it is OnVideoTrackSelectListener) it.onVideoTrackSelect(event) }

    override fun onSubtitleTracks(event: SubtitleTracksEvent) = listeners.forEach { if (it is OnSubtitleTracksListener) it.onSubtitleTracks(event) }

    override fun onAudioTracks(event: AudioTracksEvent) = listeners.forEach { if (it is OnAudioTracksListener) it.onAudioTracks(event) }

    override fun onVideoTracks(event: VideoTracksEvent) = listeners.forEach { if (it is OnVideoTracksListener) it.onVideoTracks(event) }

    override fun onSpeed(event: SpeedEvent) = listeners.forEach { if (it is OnSpeedListener) it.onSpeed(event) }

    override fun onVolume(event: VolumeEvent) = listeners.forEach { if (it is OnVolumeListener) it.onVolume(event) }

    override fun onMute(event: MuteEvent) = listeners.forEach { if (it is OnMuteListener) it.onMute(event) }

    /**
     * A listener implementing both OnPlayListener and OnPauseListener receives play and pause
     * through separate calls. Each comes from its own method here, and they arrive only in the
     * order in which the event source invokes this dispatcher.
     */
    override fun onPlay(event: PlayEvent) = listeners.forEach { if (it is OnPlayListener) it.onPlay(event) }

    override fun onPause(event: PauseEvent) = listeners.forEach { if (it is OnPauseListener) it.onPause(event) }

    override fun onFullscreen(event: FullscreenEvent) = listeners.forEach { if (it is OnFullscreenListener) it.onFullscreen(event) }

    override fun onIdle(event: IdleEvent) = listeners.forEach { if (it is OnIdleListener) it.onIdle(event) }

    /**
     * Player errors and ad errors travel through different interfaces. A listener implementing
     * only OnErrorListener is not called for an AdErrorEvent, which goes through onAdError below.
     */
    override fun onError(event: ErrorEvent) = listeners.forEach { if (it is OnErrorListener) it.onError(event) }

    override fun onComplete(event: CompleteEvent) = listeners.forEach { if (it is OnCompleteListener) it.onComplete(event) }

    override fun onBuffer(event: BufferEvent) = listeners.forEach { if (it is OnBufferListener) it.onBuffer(event) }

    /**
     * An ad event reaches only listeners of that exact ad interface, not listeners of the
     * break-level callbacks at the end.
     */
    override fun onAdStart(event: AdStartEvent) = listeners.forEach { if (it is OnAdStartListener) it.onAdStart(event) }

    override fun onAdSkip(event: AdSkipEvent) = listeners.forEach { if (it is OnAdSkipListener) it.onAdSkip(event) }

    override fun onAdResume(event: AdResumeEvent) = listeners.forEach { if (it is OnAdResumeListener) it.onAdResume(event) }

    override fun onAdPause(event: AdPauseEvent) = listeners.forEach { if (it is OnAdPauseListener) it.onAdPause(event) }

    override fun onAdError(event: AdErrorEvent) = listeners.forEach { if (it is OnAdErrorListener) it.onAdError(event) }

    override fun onAdComplete(event: AdCompleteEvent) = listeners.forEach { if (it is OnAdCompleteListener) it.onAdComplete(event) }

    override fun onAdClick(event: AdClickEvent) = listeners.forEach { if (it is OnAdClickListener) it.onAdClick(event) }

    override fun onAdBreakStart(event: AdBreakStartEvent) = listeners.forEach { if (it is OnAdBreakStartListener) it.onAdBreakStart(event) }

    /**
     * With an empty set, this and every other forwarding method returns without effect, because
     * forEach over no members calls nothing.
     */
    override fun onAdBreakComplete(event: AdBreakCompleteEvent) = listeners.forEach { if (it is OnAdBreakCompleteListener) it.onAdBreakComplete(event) }
}
