/*
 * Wraps an ExoPlayer that is built with an IMA ads loader, an ad-aware media source factory and
 * one shared DefaultTrackSelector, and exposes loading, volume and track selection through it.
 * Construction builds the player and registers this controller as its listener. loadMedia picks
 * one of three media item shapes from the ad fields and prepares playback. onTracksChanged
 * rebuilds and caches the video, audio and subtitle lists and notifies playback listeners only
 * when a list differs. The set*Track methods look ids up in those cached lists, so they do nothing
 * until tracks have been reported.
 */
package com.ixrilio.android.player.internal.player.exoplayer

import android.content.Context
import androidx.media3.common.AdViewProvider
import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.ads.AdsLoader
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.PlayerView
import com.ixrilio.android.player.internal.BasePlayer
import com.ixrilio.android.player.internal.PlaybackController
import com.ixrilio.android.player.internal.ads.AdViewListener
import com.ixrilio.android.player.internal.media.MediaItemFactory
import com.ixrilio.android.player.internal.mediaSource.AdsMediaSourceFactory
import com.ixrilio.android.player.internal.mediaSource.VmapXmlBuilder
import com.ixrilio.android.player.internal.player.PlayerControls
import com.ixrilio.android.player.internal.utils.Logger
import com.ixrilio.android.player.media.ExternalMedia
import com.ixrilio.android.player.track.model.AudioTrack
import com.ixrilio.android.player.track.model.SubtitleTrack
import com.ixrilio.android.player.track.model.Track
import com.ixrilio.android.player.track.model.VideoTrack
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Controller for the ExoPlayer.
 */
class ExoPlayerController(private val context: Context): BasePlayer<ExoPlayer>(), PlayerControls, AdViewListener {
    /**
     * Set in initialize and cleared in release; attachAdView and detachAdView do nothing while it
     * is null.
     */
    private var mediaSourceFactory: DefaultMediaSourceFactory? = null
    private var adsLoader: AdsLoader? = null
    /**
     * A copy-on-write set lets listeners be added or removed while onVolumeChanged iterates, and
     * adding the same listener twice keeps one entry.
     */
    private val volumeListeners = CopyOnWriteArraySet<PlayerControls.VolumeChangeListener>()
    /**
     * Volume saved by mute(true) and restored by mute(false).
     */
    private var previousVolume: Float = 1.0f

    /**
     * Cached lists that onTracksChanged compares against freshly built ones and that the set*Track
     * methods search by id.
     */
    private var videoTracks: ArrayList<VideoTrack> = ArrayList()
    private var audioTracks: ArrayList<AudioTrack> = ArrayList()
    private var subtitleTracks: ArrayList<SubtitleTrack> = ArrayList()

    private val trackListBuilder = ExoTrackListBuilder(context)
    /**
     * One selector instance is given to the player and read by the list builder, so parameters set
     * here apply to playback and appear in the rebuilt lists.
     */
    private val trackSelector = DefaultTrackSelector(context)

    /**
     * Runs after the property initializers above, which is needed because initialize uses
     * trackSelector and context.
     */
    init {
        initialize()
    }

    /**
     * Initializes the player controller.
     */
    private fun initialize() {
        if (hasPlayer()) {
            release()
        }

        val settings = ImaSdkFactory.getInstance().createImaSdkSettings()
        // The IMA ad UI uses the device's default language code, for example "en".
        settings.language = Locale.getDefault().language
        // Create an AdsLoader.
        val adsLoader = AdsMediaSourceFactory.createImaAdsLoader(context, this, this, settings)

        // Create the MediaSourceFactory.
        val mediaSourceFactory = AdsMediaSourceFactory.createMediaSourceFactory(context, adsLoader)
        // Kept for attachAdView, detachAdView and release.
        this.mediaSourceFactory = mediaSourceFactory
        this.adsLoader = adsLoader

        player = ExoPlayer.Builder(context)
            .setTrackSelector(trackSelector)
            .setMediaSourceFactory(mediaSourceFactory)
            .build()
        // Binds the ads loader to the player it inserts ads into.
        adsLoader.setPlayer(player)
        player.addListener(this)
        notifyPendingListeners()
    }

    /**
     * Loads the given [media] into the player.
     */
    @Throws(IOException::class)
    override fun loadMedia(media: ExternalMedia, playerView: PlayerView) {
        val adScheduleUrl = media.adScheduleUrl
        val adScheduleWaterfall = media.adScheduleWaterfall
        // Create a MediaItem with or without an adTagUri based on whether ads are available.
        val mediaItem = when {
            // Case 1: Simple ad schedule (adsUrl)
            adScheduleUrl != null -> MediaItemFactory.createMediaItemWithAdTag(
                mediaUrl = media.mediaUrl,
                mimeType = media.mimeType,
                adTagUrl = adScheduleUrl,
                drmConfig = media.drmConfig,
                mediaMetadata = media.metadata,
                subtitles = media.subtitles
            )

            // Case 2: Waterfall ad schedule
            !adScheduleWaterfall.isNullOrEmpty() -> {
                // Reached only when adScheduleUrl is null and the waterfall has entries; the
                // waterfall is turned into a VMAP document. When both fields are set, the single
                // ad URL wins.
                MediaItemFactory.createMediaItemWithVmap(
                    mediaUrl = media.mediaUrl,
                    mimeType = media.mimeType,
                    vmapFile = VmapXmlBuilder.buildVmap(adScheduleWaterfall),
                    drmConfig = media.drmConfig,
                    metadata = media.metadata,
                    subtitles = media.subtitles
                )
            }

            // Case 3: No ads
            else -> MediaItemFactory.createMediaItem(
                mediaUrl = media.mediaUrl,
                mimeType = media.mimeType,
                drmConfig = media.drmConfig,
                mediaMetadata = media.metadata,
                subtitles = media.subtitles
            )
        }
        // The cap is applied before setMediaItem and prepare, so the first selection already
        // respects it; the same value is stored for the video track list.
        media.maxVideoBitrate?.let {
            setMaxBufferSize(it.toInt())
            trackSelector.setParameters(trackSelector.buildUponParameters()
                .setMaxVideoBitrate(it.toInt()))
        }
        // Replaces any previously loaded item; prepare then starts loading it.
        player.setMediaItem(mediaItem)
        player.prepare()
    }

    /**
     * Sets the maximum video bitrate allowed by the track selector and in the video track list.
     */
    fun setMaxVideoBitrate(bitrate: Int) {
        // Only the selector and the stored value change here; the video track list reflects the
        // new cap at the next onTracksChanged.
        setMaxBufferSize(bitrate)
        trackSelector.setParameters(trackSelector.buildUponParameters()
            .setMaxVideoBitrate(bitrate))
    }

    /**
     * Handles tracks changes
     */
    override fun onTracksChanged(tracks: Tracks) {
        // The lists are built from the selector's state, not from the tracks argument.
        val newVideoTracks = trackListBuilder.getVideoTracks(trackSelector, getMaxBufferSize())
        val newAudioTracks = trackListBuilder.getAudioTracks(trackSelector)
        val newTextTracks = trackListBuilder.getTextTracks(trackSelector)

        // Compared with ArrayList equality, so an element-by-element equal list causes no
        // notification.
        if (newVideoTracks != videoTracks) {
            Logger.log("ExoPlayerController", "New video tracks")
            videoTracks = newVideoTracks

            getPlaybackListeners().forEach {
                it.onVideoTracksChanged(videoTracks)
            }
        }

        if (newAudioTracks != audioTracks) {
            Logger.log("ExoPlayerController", "New audio tracks")
            audioTracks = newAudioTracks

            getPlaybackListeners().forEach {
                it.onAudioTracksChanged(audioTracks)
            }
        }

        if (newTextTracks != subtitleTracks) {
            Logger.log("ExoPlayerController", "New subtitle tracks")
            // Subtitles start disabled on the text renderer.
            if (newTextTracks.size > 0) {
                // Only the first entry's renderer is disabled, and this runs on every change of
                // the subtitle list, so a subtitle chosen earlier is switched off again when the
                // list changes.
                val captionTrack = newTextTracks[0]
                trackSelector.setParameters(trackSelector.buildUponParameters().setRendererDisabled(captionTrack.rendererIndex, true))
            }
            subtitleTracks = newTextTracks

            getPlaybackListeners().forEach {
                it.onSubtitleTracksChanged(subtitleTracks)
            }
        }

        super.onTracksChanged(tracks)
    }

    /**
     * Gets the volume of the player.
     */
    override fun getVolume(): Float {
        return player.volume
    }

    /**
     * Sets the volume of the player.
     */
    override fun setVolume(volume: Float) {
        player.volume = volume
    }

    /**
     * Mutes or unmutes the player.
     */
    override fun mute(state: Boolean) {
        if (state) {
            // Example: at 0.6, mute(true) saves 0.6 and mute(false) restores it; calling
            // mute(true) twice saves 0, so unmuting then gives 1.
            previousVolume = player.volume
            player.volume = 0f
        } else {
            // A saved volume of 0 or less restores full volume instead of staying silent.
            player.volume = if (previousVolume > 0) previousVolume else 1f
        }
    }

    /**
     * Called when the volume of the player changes.
     */
    override fun onVolumeChanged(volume: Float) {
        super.onVolumeChanged(volume)

        // Only volume changes reported by the player reach these listeners.
        for (listener: PlayerControls.VolumeChangeListener in volumeListeners) {
            listener.onVolumeChange(volume)
        }
    }

    /**
     * Gets the player instance.
     */
    fun getExoPlayer(): ExoPlayer = player

    /**
     * The listener is removed first so no callbacks arrive during teardown; clearing
     * mediaSourceFactory turns the ad view methods into no-ops, and the ads loader is released
     * after the player.
     */
    override fun release() {
        player.removeListener(this)
        mediaSourceFactory = null
        super.release()
        adsLoader?.release()
    }

    override fun removeVolumeChangeListener(listener: PlayerControls.VolumeChangeListener) {
        volumeListeners.remove(listener)
    }

    /**
     * Attach the video player to a adsView
     */
    override fun attachAdView(adViewProvider: AdViewProvider) {
        // The supplier returns the loader stored in initialize.
        mediaSourceFactory?.setLocalAdInsertionComponents(
            { adsLoader!! },
            adViewProvider
        )
    }

    /**
     * Replaces any override of the track's type with one that selects track index within its group
     * on its renderer. With no mapping yet, or a renderer index out of range, no override is
     * added, but the builder is still applied, so changes such as re-enabling a renderer still
     * take effect.
     */
    private fun applyTrackOverride(track: Track, parametersBuilder: DefaultTrackSelector.Parameters.Builder) {
        val mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo()

        if (mappedTrackInfo != null && mappedTrackInfo.rendererCount > track.rendererIndex) {
            val trackGroupArray = mappedTrackInfo.getTrackGroups(track.rendererIndex)
            parametersBuilder.clearOverridesOfType(track.type)
            parametersBuilder.addOverride(TrackSelectionOverride(trackGroupArray[track.trackGroupIndex], track.index))
        }

        trackSelector.setParameters(parametersBuilder)
    }

    /**
     * Detach the video player from a adsView
     */
    override fun detachAdView() {
        // Keeps the same ads loader but supplies no ad view.
        mediaSourceFactory?.setLocalAdInsertionComponents({ adsLoader!! }, { null })
    }

    /**
     * Adds a [PlayerControls.VolumeChangeListener] to the player.
     */
    override fun addVolumeChangeListener(listener: PlayerControls.VolumeChangeListener) {
        volumeListeners.add(listener)
    }

    /**
     * Sets the subtitle track.
     */
    override fun setSubtitleTrack(id: String) {
        // An id with no match changes nothing and notifies no one; break stops at the first match.
        for (track in subtitleTracks) {
            if (track.id == id) {
                val parametersBuilder = trackSelector.buildUponParameters()

                // The entry whose language is "Captions off" disables its renderer instead of
                // selecting a track.
                if (track.language == "Captions off") {
                    parametersBuilder.setRendererDisabled(track.rendererIndex, true)
                    trackSelector.setParameters(parametersBuilder)
                } else {
                    // The renderer must be re-enabled, since it starts disabled when the list
                    // arrives.
                    parametersBuilder.setRendererDisabled(track.rendererIndex, false)
                    applyTrackOverride(track, parametersBuilder)
                }

                for (listener: PlaybackController.PlaybackListener in getPlaybackListeners()) {
                    listener.onSubtitleTrackSelected(track)
                }

                break
            }
        }
    }

    /**
     * Sets the audio track.
     */
    override fun setAudioTrack(id: Int) {
        for (track in audioTracks) {
            if (track.id == id) {
                // Audio tracks always use an override; listeners hear of the choice even when no
                // mapping was available for it.
                applyTrackOverride(track, trackSelector.buildUponParameters())

                for (listener: PlaybackController.PlaybackListener in getPlaybackListeners()) {
                    listener.onAudioTrackSelected(track)
                }

                break
            }
        }
    }

    /**
     * Sets the video track.
     */
    override fun setVideoTrack(level: Int) {
        for (track in videoTracks) {
            if (track.id == level) {
                val parametersBuilder = trackSelector.buildUponParameters()

                // The -1 entry clears video overrides so the selector chooses adaptively within
                // any bitrate cap.
                if (track.id == -1) {
                    parametersBuilder.clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                    trackSelector.setParameters(parametersBuilder)
                } else {
                    applyTrackOverride(track, parametersBuilder)
                }

                for (listener: PlaybackController.PlaybackListener in getPlaybackListeners()) {
                    listener.onVideoTrackSelected(track)
                }

                break
            }
        }
    }
}
