package com.ixrilio.android.player.internal.flowplayerview

import com.ixrilio.android.player.Ixrilio
import com.ixrilio.android.player.IxrilioView
import com.ixrilio.android.player.event.BufferEvent
import com.ixrilio.android.player.event.CompleteEvent
import com.ixrilio.android.player.event.HaltEvent
import com.ixrilio.android.player.event.IdleEvent
import com.ixrilio.android.player.event.PauseEvent
import com.ixrilio.android.player.event.PlayEvent
import com.ixrilio.android.player.internal.event.handler.EventDispatcher

/**
 * Observes playback state transitions and dispatches the corresponding
 * event-handler calls ([EventDispatcher.onBuffer],
 * [EventDispatcher.onPlay], etc.).
 *
 * Each transition fires the matching event and keeps the screen on only while playing.
 */
internal class PlaybackStateEmitter(
    private val eventHandler: EventDispatcher,
    private val ixrilioView: IxrilioView
) {

    /**
     * Dispatches the appropriate event for a state change and updates
     * the screen-keep-on flag.
     *
     * Does nothing when the previous and new states are the same.
     */
    fun dispatchStateChange(previousState: Ixrilio.State, newState: Ixrilio.State) {
        // Repeating the same state is ignored. No duplicate event is sent, and keepScreenOn is
        // left as it is.
        if (newState != previousState) {
            when (newState) {
                // Each event carries the state it is leaving. For example, PAUSED to PLAYING
                // dispatches PlayEvent(PAUSED).
                Ixrilio.State.IDLE -> eventHandler.onIdle(IdleEvent(previousState))
                Ixrilio.State.COMPLETED -> eventHandler.onComplete(CompleteEvent(previousState))
                Ixrilio.State.PAUSED -> eventHandler.onPause(PauseEvent(previousState))
                Ixrilio.State.PLAYING -> eventHandler.onPlay(PlayEvent(previousState))
                Ixrilio.State.BUFFERING -> eventHandler.onBuffer(BufferEvent(previousState))
                Ixrilio.State.HALTED -> eventHandler.onHalt(HaltEvent(previousState))
                else -> {} // other states are not dispatched
            }
            // The screen stays on only while PLAYING. Any change to another state, including
            // BUFFERING, clears the flag.
            ixrilioView.keepScreenOn = newState == Ixrilio.State.PLAYING
        }
    }
}
