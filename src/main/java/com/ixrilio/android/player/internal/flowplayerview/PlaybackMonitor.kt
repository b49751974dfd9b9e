/*
 * Polls the player every 100 ms for duration and position and saves changed values in the shared
 * view state holder. It then pushes those values through two shared flows, whose collectors turn
 * them into dispatcher events. start launches both collectors and then the poller in the external
 * scope, and stop cancels all three jobs.
 */
package com.ixrilio.android.player.internal.flowplayerview

import com.ixrilio.android.player.Ixrilio
import com.ixrilio.android.player.internal.event.handler.EventDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class PlaybackMonitor(
    private val externalScope: CoroutineScope,
    private val ixrilio: Ixrilio,
    private val eventHandler: EventDispatcher,
    private val stateHolder: IxrilioViewStateHolder,
) {
    private var pollingJob: Job? = null
    private var durationJob: Job? = null
    private var progressJob: Job? = null
    private val durationFlow = MutableSharedFlow<Long>()
    private val progressFlow = MutableSharedFlow<Long>()

    fun start() {
        // A SharedFlow without replay drops values emitted while nothing collects it, so the
        // collectors are launched before the poller.
        startDurationCollector()
        startProgressCollector()
        startPolling()
    }

    fun stop() {
        pollingJob?.cancel()
        durationJob?.cancel()
        progressJob?.cancel()
    }

    private fun startDurationCollector() {
        durationJob =
            externalScope.launch {
                durationFlow.collect(DurationCollector(eventHandler))
            }
    }

    private fun startProgressCollector() {
        progressJob =
            externalScope.launch {
                progressFlow.collect(ProgressCollector(eventHandler))
            }
    }

    private fun startPolling() {
        pollingJob =
            externalScope.launch {
                // isActive turns false once stop cancels the job, and delay also throws on
                // cancellation, which ends the loop.
                while (this.isActive) {
                    try {
                        val duration = ixrilio.duration
                        // Only emit duration change when it changes
                        if (duration != stateHolder.get().lastKnownDuration && duration > 0) {
                            stateHolder.update(lastKnownDuration = duration)
                            durationFlow.emit(duration)
                        }

                        val currentPosition = ixrilio.currentPosition
                        // This relies on the declaration order of Ixrilio.State: PLAYING and
                        // every later state count as progressing.
                        if (stateHolder.get().playbackState >= Ixrilio.State.PLAYING &&
                            stateHolder.get().lastKnownProgress != currentPosition
                        ) {
                            stateHolder.update(lastKnownProgress = currentPosition)
                            progressFlow.emit(currentPosition)
                        }
                        delay(100) // Poll at most 10 times per second
                    } catch (_: UninitializedPropertyAccessException) {
                        delay(100)
                    }
                }
            }
    }
}
