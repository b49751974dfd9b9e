/*
 * Turns the track groups that the ExoPlayer track selector has currently mapped into lists of
 * audio, video and subtitle models for the player UI. Each public builder first asks
 * getTrackGroupContainer for the first renderer of the wanted type, then walks every group and
 * every track in it. It copies format fields into a model together with the renderer index and the
 * group and track indexes, and finally trims the list or adds an extra entry. Nothing is cached
 * between calls, and the only shared state is the name provider built from the context's
 * resources.
 */
package com.ixrilio.android.player.internal.player.exoplayer

import android.content.Context
import androidx.media3.common.C
import androidx.media3.exoplayer.source.TrackGroupArray
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.DefaultTrackNameProvider
import com.ixrilio.android.R
import com.ixrilio.android.player.track.model.AudioTrack
import com.ixrilio.android.player.track.model.SubtitleTrack
import com.ixrilio.android.player.track.model.VideoTrack

/**
 *  Builds Ixrilio's custom track lists
 *  ( [AudioTrack], [VideoTrack] and [SubtitleTrack])
 */
internal class ExoTrackListBuilder(
    private val context: Context
) {
    /**
     * Pairs the groups of one renderer with that renderer's index, which each model built from
     * them stores as trackType.
     */
    private data class TrackGroupContainer(
        val trackGroupArray: TrackGroupArray,
        val rendererIndex: Int
    )

    /**
     * Builds localized names from format fields; audio uses it only when a format has no label,
     * video uses it for every entry.
     */
    private val trackNameProvider = DefaultTrackNameProvider(context.resources)

    /**
     *  Return the audio tracks that have a language code.
     *  Empty when there is at most one of them.
     */
    fun getAudioTracks(
        trackSelector: DefaultTrackSelector
    ): ArrayList<AudioTrack> {
        val audioTracks = arrayListOf<AudioTrack>()
        /**
         * Null when the selector has no mapped info yet or no renderer is of audio type, and the
         * list then stays empty.
         */
        getTrackGroupContainer(
            trackSelector = trackSelector,
            trackType = C.TRACK_TYPE_AUDIO,
        )?.let { audioTrackGroup ->
            for (groupIndex in 0 until audioTrackGroup.trackGroupArray.length) {
                val trackGroup = audioTrackGroup.trackGroupArray[groupIndex]
                for (trackIndex in 0 until trackGroup.length) {
                    val format = trackGroup.getFormat(trackIndex)
                    // Tracks without a language are skipped, so they neither appear nor count
                    // toward the size check below.
                    format.language?.let { language ->
                        val name = format.label
                            ?: trackNameProvider.getTrackName(format)
                        // Here id repeats the group index; groupId and trackId together are what
                        // locate a single track.
                        audioTracks.add(
                            AudioTrack(
                                id = groupIndex,
                                name = name,
                                language = language,
                                trackType = audioTrackGroup.rendererIndex,
                                groupId = groupIndex,
                                trackId = trackIndex,
                            )
                        )
                    }
                }
            }
            // Example: one language-tagged track gives one entry, which is cleared, so the caller
            // gets an empty list; two entries are both kept.
            if (audioTracks.size <= 1) {
                // a single audio track is not relevant to be selected
                audioTracks.clear()
            }
        }
        return audioTracks
    }

    /**
     * Returns the video tracks whose bitrate is at most maxVideoBitrate and whose width and height
     * are both positive, with an auto entry at index 0 when two or more qualify; otherwise returns
     * an empty list.
     */
    fun getVideoTracks(
        trackSelector: DefaultTrackSelector,
        maxVideoBitrate: Int,
    ): ArrayList<VideoTrack> {
        val videoTracks = arrayListOf<VideoTrack>()
        getTrackGroupContainer(
            trackSelector = trackSelector,
            trackType = C.TRACK_TYPE_VIDEO,
        )?.let { videoTrackGroup ->
            for (groupIndex in 0 until videoTrackGroup.trackGroupArray.length) {
                val trackGroup = videoTrackGroup.trackGroupArray[groupIndex]
                for (trackIndex in 0 until trackGroup.length) {
                    val format = trackGroup.getFormat(trackIndex)
                    // Example with maxVideoBitrate 2000000: a 1500000 track at 1280x720 is kept,
                    // while a 3000000 track or one with width 0 is dropped.
                    if (format.bitrate <= maxVideoBitrate && format.width > 0 && format.height > 0) {
                        val name = trackNameProvider.getTrackName(format)
                        // Unlike audio, id here is the track index within its group.
                        videoTracks.add(
                            VideoTrack(
                                id = trackIndex,
                                name = name,
                                width = format.width,
                                height = format.height,
                                trackType = videoTrackGroup.rendererIndex,
                                groupId = groupIndex,
                                trackId = trackIndex,
                            )
                        )
                    }
                }
            }
            // Example: two qualifying tracks become three entries, with auto first.
            if (videoTracks.size > 1) {
                // a single video track is not relevant to be selected
                val autoLabel = context.getString(R.string.ixrilio_option_auto)
                // Width and height are null on the auto entry, while real entries always carry
                // positive sizes.
                // The auto entry uses -1 for id, groupId and trackId, so callers can tell it from
                // any real track, whose indexes start at 0.
                videoTracks.add(
                    0, VideoTrack(
                        id = -1,
                        name = autoLabel,
                        width = null,
                        height = null,
                        trackType = videoTrackGroup.rendererIndex,
                        groupId = -1,
                        trackId = -1
                    )
                )
            } else {
                // Zero or one qualifying track leaves the caller an empty list.
                videoTracks.clear()
            }
        }
        return videoTracks
    }

    /**
     * Returns the language-tagged text tracks followed by a trailing "Captions off" entry, or an
     * empty list when no track carries a language.
     */
    fun getTextTracks(trackSelector: DefaultTrackSelector): ArrayList<SubtitleTrack> {
        val textTracks = arrayListOf<SubtitleTrack>()
        getTrackGroupContainer(
            trackSelector = trackSelector,
            trackType = C.TRACK_TYPE_TEXT,
        )?.let { textTrackGroup ->
            for (groupIndex in 0 until textTrackGroup.trackGroupArray.length) {
                val trackGroup = textTrackGroup.trackGroupArray[groupIndex]
                for (trackIndex in 0 until trackGroup.length) {
                    val format = trackGroup.getFormat(trackIndex)
                    format.language?.let { language ->
                        val uniqueId = format.id ?: language
                        val name = format.label ?: language
                        textTracks.add(
                            SubtitleTrack(
                                id = uniqueId,
                                name = name,
                                language = language,
                                trackType = textTrackGroup.rendererIndex,
                                groupId = groupIndex,
                                trackId = trackIndex,
                            )
                        )
                    }
                }
            }
            // A single subtitle track is kept, since adding the off entry gives two choices. The
            // off entry is appended at the end, not the front, and its groupId and trackId of -1
            // set it apart from real tracks.
            if (textTracks.size != 0) {
                textTracks.add(
                    SubtitleTrack(
                        id = "Captions off",
                        name = "Captions off",
                        language = "Captions off",
                        trackType = textTrackGroup.rendererIndex,
                        groupId = -1,
                        trackId = -1,
                    )
                )
            } else {
                textTracks.clear()
            }
        }
        return textTracks
    }

    /**
     * Scans renderers in index order and returns the first whose type equals trackType, so later
     * renderers of the same type are never read. It returns null when there is no mapped info or
     * no renderer matches.
     */
    private fun getTrackGroupContainer(
        trackSelector: DefaultTrackSelector,
        trackType: Int,
    ): TrackGroupContainer? {
        trackSelector.currentMappedTrackInfo?.let { mappedTrackInfo ->
            for (rendererIndex in 0 until mappedTrackInfo.rendererCount) {
                if (mappedTrackInfo.getRendererType(rendererIndex) == trackType) {
                    // These are the groups the selector mapped to this renderer, across all of its
                    // formats.
                    val trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex)
                    return TrackGroupContainer(
                        trackGroupArray = trackGroups,
                        rendererIndex = rendererIndex,
                    )
                }
            }
        }
        return null
    }
}
