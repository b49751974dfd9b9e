package com.ixrilio.android.player.internal

import androidx.media3.common.PlaybackException

import com.ixrilio.android.player.media.ad.AdType
import com.ixrilio.android.player.track.model.AudioTrack
import com.ixrilio.android.player.track.model.SubtitleTrack
import com.ixrilio.android.player.track.model.VideoTrack
import com.google.ads.interactivemedia.v3.api.AdError

/**
 * Playback contract with positions and durations in whole seconds and states mapped to the
 * constants in the companion object.
 */
interface PlaybackController {

    /**
     * Listener interface for receiving callbacks related to playback events.
     * Provides methods to handle changes in playback state, errors,
     * and track changes.
     */
    interface PlaybackListener {
        /**
         * Called when the playback state changes.
         *
         * @param state The current playback state, represented as an integer constant.
         */
        fun onPlaybackStateChanged(state: Int)

        /**
         * Called when an error occurs during playback.
         *
         * @param error The [PlaybackException] representing the error that occurred.
         */
        fun onPlayerError(error: PlaybackException)

        /**
         * Called when an audio track is selected for playback.
         *
         * @param track The [AudioTrack] that was selected.
         */
        fun onAudioTrackSelected(track: AudioTrack)

        /**
         * Called when a video track is selected for playback.
         *
         * @param track The [VideoTrack] that was selected.
         */
        fun onVideoTrackSelected(track: VideoTrack)

        /**
         * Called when a subtitle track is selected for playback.
         *
         * @param track The [SubtitleTrack] that was selected.
         */
        fun onSubtitleTrackSelected(track: SubtitleTrack)

        /**
         * Called when the list of video tracks changes.
         *
         * @param tracks The updated list of available video tracks.
         */
        fun onVideoTracksChanged(tracks: ArrayList<VideoTrack>)

        /**
         * Called when the list of audio tracks changes.
         *
         * @param tracks The updated list of available audio tracks.
         */
        fun onAudioTracksChanged(tracks: ArrayList<AudioTrack>)

        /**
         * Called when the list of subtitle tracks changes.
         *
         * @param tracks The updated list of available subtitle tracks.
         */
        fun onSubtitleTracksChanged(tracks: ArrayList<SubtitleTrack>)

        /**
         * Called when the current media item changes.
         */
        fun onMediaChanged()
    }

    /**
     * Listener interface for receiving callbacks related to ad playback events.
     * Provides methods to handle various states and interactions during ad playback.
     */
    interface AdListener {

        /**
         * Called when the main content is paused in preparation for an ad.
         */
        fun onContentPause()

        /**
         * Called when the main content resumes playback after an ad has completed.
         */
        fun onContentResume()

        /**
         * Called when an error occurs during ad playback.
         *
         * @param error The [AdError] object containing information about the error.
         */
        fun onAdError(error: AdError)

        /**
         * Called when an ad starts playing.
         *
         * @param type The [AdType] of the ad that started.
         */
        fun onAdStart(type: AdType)

        /**
         * Kept alongside onAdStart(type); BasePlayer calls both, this one first, for every started
         * ad.
         */
        @Deprecated(
            message = "Use the new instance of this listener",
            replaceWith = ReplaceWith("onAdStart(type: AdType)")
        )
        fun onAdStartLegacy()

        /**
         * Called when an ad is paused.
         *
         * @param type The [AdType] of the ad that was paused.
         */
        fun onAdPause(type: AdType)

        /**
         * Kept alongside onAdPause(type); BasePlayer calls both, this one first, for every paused
         * ad.
         */
        @Deprecated(
            message = "Use the new instance of this listener",
            replaceWith = ReplaceWith("onAdPause(type: AdType)")
        )
        fun onAdPauseLegacy()

        /**
         * Called when an ad resumes playback after being paused.
         *
         * @param type The [AdType] of the ad that resumed.
         */
        fun onAdResume(type: AdType)

        /**
         * Kept alongside onAdResume(type); BasePlayer calls both, this one first, for every resumed
         * ad.
         */
        @Deprecated(
            message = "Use the new instance of this listener",
            replaceWith = ReplaceWith("onAdResume(type: AdType)")
        )
        fun onAdResumeLegacy()

        /**
         * Called when an ad has completed playing.
         *
         * @param type The [AdType] of the ad that completed.
         */
        fun onAdComplete(type: AdType)

        /**
         * Kept alongside onAdComplete(type); BasePlayer calls both, this one first, for every
         * completed ad.
         */
        @Deprecated(
            message = "Use the new instance of this listener",
            replaceWith = ReplaceWith("onAdComplete(type: AdType)")
        )
        fun onAdCompleteLegacy()

        /**
         * Called when an ad is clicked by the user.
         *
         * @param type The [AdType] of the ad that was clicked.
         */
        fun onAdClick(type: AdType)

        /**
         * Kept alongside onAdClick(type); BasePlayer calls both, this one first, for every clicked
         * ad.
         */
        @Deprecated(
            message = "Use the new instance of this listener",
            replaceWith = ReplaceWith("onAdClick(type: AdType)")
        )
        fun onAdClickLegacy()

        /**
         * Called when an ad is skipped by the user.
         *
         * @param type The [AdType] of the ad that was skipped.
         */
        fun onAdSkip(type: AdType)

        /**
         * Kept alongside onAdSkip(type); BasePlayer calls both, this one first, for every skipped
         * ad.
         */
        @Deprecated(
            message = "Use the new instance of this listener",
            replaceWith = ReplaceWith("onAdSkip(type: AdType)")
        )
        fun onAdSkipLegacy()
    }

    /**
     * Constants representing the playback states.
     */
    companion object {

        /**
         * Constant representing the idle state of the player.
         */
        const val STATE_IDLE = 0

        /**
         * Constant representing the paused state of the player.
         */
        const val STATE_PAUSED = 1

        /**
         * Constant representing the playing state of the player.
         */
        const val STATE_PLAYING = 2

        /**
         * Constant representing the buffering state of the player.
         */
        const val STATE_BUFFERING = 3

        /**
         * Constant representing the ended state of the player.
         */
        const val STATE_ENDED = 4

    }

    /**
     * Adds a listener for playback events.
     * @param listener The listener to add.
     */
    fun addPlaybackListener(listener: PlaybackListener)

    /**
     * Returns the current playback state.
     * @return An integer representing the playback state.
     */
    fun getPlaybackState(): Int

    /**
     * Pauses playback.
     */
    fun pause()

    /**
     * Starts or resumes playback.
     */
    fun play()

    /**
     * Releases resources used by the player.
     */
    fun release()

    /**
     * Seeks to a specific position in the media.
     * @param position The position to seek to, in seconds.
     */
    fun seek(position: Long)

    /**
     * Sets the playback speed.
     * @param speed The desired playback speed.
     */
    fun setSpeed(speed: Float)

    /**
     * Stops playback and clears media items.
     */
    fun stop()

    /**
     * Checks if the media is currently muted.
     * @return True if muted, false otherwise.
     */
    fun isMuted(): Boolean

    /**
     * Adds a listener for ad events.
     * @param listener The ad listener to add.
     */
    fun addAdListener(listener: AdListener)

    /**
     * Removes a previously added ad listener.
     * @param listener The ad listener to remove.
     */
    fun removeAdListener(listener: AdListener)

    /**
     * Removes a previously added playback listener.
     * @param listener The playback listener to remove.
     */
    fun removePlaybackListener(listener: PlaybackListener)

    /**
     * Returns the current position in seconds.
     * @return The current position.
     */
    fun getCurrentPosition(): Long

    /**
     * Returns the total duration of the media in seconds.
     * @return The duration.
     */
    fun getDuration(): Long

    /**
     * Sets the subtitle track.
     * @param id The ID of the subtitle track to select.
     */
    fun setSubtitleTrack(id: String)

    /**
     * Sets the audio track.
     * @param id The ID of the audio track to select.
     */
    fun setAudioTrack(id: Int)

    /**
     * Sets the video track to a specific quality level.
     * @param level The quality level to set.
     */
    fun setVideoTrack(level: Int)
}
