/*
 * Receives custom session commands on the controller side and turns each into calls on local
 * listeners or on the view state holder. The action string picks a branch. A playback state change
 * updates the state holder, and an ad event is split again on its value string into content pause
 * and resume or per-ad callbacks. Track actions unpack parcelled track lists or single tracks for
 * the playback listeners. Payloads are read from command.customExtras, not from args. Both
 * listener sets are copy-on-write, so listeners may be added or removed while a dispatch iterates
 * over them.
 */
package com.ixrilio.android.player.internal.player.mediacontroller

import android.os.Bundle
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import com.ixrilio.android.player.Ixrilio
import com.ixrilio.android.player.internal.PlaybackController.AdListener
import com.ixrilio.android.player.internal.PlaybackController.PlaybackListener
import com.ixrilio.android.player.internal.flowplayerview.IxrilioViewStateHolder
import com.ixrilio.android.player.internal.service.ServiceActions
import com.ixrilio.android.player.media.ad.AdType
import com.ixrilio.android.player.track.model.AudioTrack
import com.ixrilio.android.player.track.model.SubtitleTrack
import com.ixrilio.android.player.track.model.VideoTrack
import com.google.ads.interactivemedia.v3.api.AdError
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CopyOnWriteArraySet

/**
 *  Handles custom [SessionCommand]s received by the [MediaController] and forwards them
 *  to the [com.ixrilio.android.player.internal.PlaybackController.PlaybackListener]s,
 *  the ad listeners and the view state holder.
 */
internal class SessionCommandDispatcher(
    private val eventListeners: CopyOnWriteArraySet<PlaybackListener>,
    private val adEventListeners: CopyOnWriteArraySet<AdListener>,
    private val stateHolder: IxrilioViewStateHolder,
) : MediaController.Listener {
    /**
     * Runs the branch that matches the action, if any, and in every case returns what the
     * interface's default implementation returns.
     */
    override fun onCustomCommand(
        controller: MediaController,
        command: SessionCommand,
        args: Bundle
    ): ListenableFuture<SessionResult> {
        // Actions not listed here match no branch and only reach the default return.
        when (command.customAction) {
            ServiceActions.ON_PLAYBACK_STATE_CHANGE -> {
                // A missing value throws here, and a name that matches no Ixrilio.State
                // constant makes valueOf throw IllegalArgumentException.
                val state = command.customExtras.getString(ServiceActions.VALUE_KEY)!!
                val playbackState = Ixrilio.State.valueOf(state)
                // Only the state holder learns of state changes; playback listeners are not called
                // in this branch.
                stateHolder.update(playbackState = playbackState)
            }

            ServiceActions.ON_AD_EVENT -> {
                // A missing value, or one matching no branch, calls no ad listener.
                when (command.customExtras.getString(ServiceActions.VALUE_KEY)) {
                    ServiceActions.ON_AD_BREAK_START -> {
                        // The start of an ad break pauses content for every ad listener, and its
                        // completion below resumes it.
                        adEventListeners.forEach { listener ->
                            listener.onContentPause()
                        }
                    }

                    ServiceActions.ON_AD_BREAK_COMPLETE -> {
                        adEventListeners.forEach { listener ->
                            listener.onContentResume()
                        }
                    }

                    ServiceActions.ON_AD_START -> {
                        adEventListeners.forEach { listener ->
                            val adType = command.customExtras.getString("adtype", null)
                            if (adType == null) {
                                listener.onAdStartLegacy()
                            } else {
                                listener.onAdStart(AdType.fromString(adType))
                            }
                        }
                    }

                    ServiceActions.ON_AD_ERROR -> {
                        adEventListeners.forEach { listener ->
                            val adError = command.customExtras
                                .getSerializable(ServiceActions.AD_ERROR_CONTENT_KEY) as AdError
                            // The cast above throws when the extra is missing or of another type,
                            // which stops the remaining listeners. With no listeners registered,
                            // nothing is read and nothing throws.
                            listener.onAdError(adError)
                        }
                    }

                    ServiceActions.ON_AD_RESUME -> {
                        adEventListeners.forEach { listener ->
                            val adType = command.customExtras.getString("adtype", null)
                            if (adType == null) {
                                listener.onAdResumeLegacy()
                            } else {
                                listener.onAdResume(AdType.fromString(adType))
                            }
                        }
                    }

                    ServiceActions.ON_AD_PAUSE -> {
                        adEventListeners.forEach { listener ->
                            val adType = command.customExtras.getString("adtype", null)
                            if (adType == null) {
                                listener.onAdPauseLegacy()
                            } else {
                                listener.onAdPause(AdType.fromString(adType))
                            }
                        }
                    }

                    ServiceActions.ON_AD_CLICK -> {
                        adEventListeners.forEach { listener ->
                            val adType = command.customExtras.getString("adtype", null)
                            if (adType == null) {
                                listener.onAdClickLegacy()
                            } else {
                                listener.onAdClick(AdType.fromString(adType))
                            }
                        }
                    }

                    ServiceActions.ON_AD_COMPLETE -> {
                        adEventListeners.forEach { listener ->
                            val adType = command.customExtras.getString("adtype", null)
                            if (adType == null) {
                                listener.onAdCompleteLegacy()
                            } else {
                                listener.onAdComplete(AdType.fromString(adType))
                            }
                        }
                    }

                    ServiceActions.ON_AD_SKIP -> {
                        adEventListeners.forEach { listener ->
                            val adType = command.customExtras.getString("adtype", null)
                            if (adType == null) {
                                listener.onAdSkipLegacy()
                            } else {
                                listener.onAdSkip(AdType.fromString(adType))
                            }
                        }
                    }
                }
            }

            // The list is read again for each listener, and a missing list throws at the first
            // listener's !!. With no listeners, the extras are never read.
            ServiceActions.ON_VIDEO_TRACKS -> {
                eventListeners.forEach { listener ->
                    val videoTracks = command.customExtras
                        .getParcelableArrayList<VideoTrack>(ServiceActions.VALUE_KEY)
                    listener.onVideoTracksChanged(videoTracks!!)
                }
            }

            // A single selected track goes to each listener, and a missing one throws on !! in the
            // same way as the lists.
            ServiceActions.ON_VIDEO_TRACK_SELECT -> {
                eventListeners.forEach { listener ->
                    val videoTrack = command.customExtras
                        .getParcelable<VideoTrack>(ServiceActions.VALUE_KEY)
                    listener.onVideoTrackSelected(videoTrack!!)
                }
            }

            // The audio list and selection branches mirror the video ones, with AudioTrack
            // payloads.
            ServiceActions.ON_AUDIO_TRACKS -> {
                eventListeners.forEach { listener ->
                    val audioTracks = command.customExtras
                        .getParcelableArrayList<AudioTrack>(ServiceActions.VALUE_KEY)
                    listener.onAudioTracksChanged(audioTracks!!)
                }
            }

            ServiceActions.ON_AUDIO_TRACK_SELECT -> {
                eventListeners.forEach { listener ->
                    val audioTrack = command.customExtras
                        .getParcelable<AudioTrack>(ServiceActions.VALUE_KEY)
                    listener.onAudioTrackSelected(audioTrack!!)
                }
            }

            // The subtitle branches mirror the video ones, with SubtitleTrack payloads, including
            // any trailing "Captions off" entry the builder added.
            ServiceActions.ON_SUBTITLE_TRACKS -> {
                eventListeners.forEach { listener ->
                    val textTracks = command.customExtras
                        .getParcelableArrayList<SubtitleTrack>(ServiceActions.VALUE_KEY)
                    listener.onSubtitleTracksChanged(textTracks!!)
                }
            }

            ServiceActions.ON_SUBTITLE_TRACK_SELECT -> {
                eventListeners.forEach { listener ->
                    val textTrack = command.customExtras
                        .getParcelable<SubtitleTrack>(ServiceActions.VALUE_KEY)
                    listener.onSubtitleTrackSelected(textTrack!!)
                }
            }
        }
        // Every handled or unhandled command ends here with the default result from the interface,
        // not a result built from the branch above.
        return super.onCustomCommand(controller, command, args)
    }
}
