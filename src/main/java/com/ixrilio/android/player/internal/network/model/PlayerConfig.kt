/*
 * Holds the player settings parsed from JSON and carries them across Android components as a
 * Parcelable. The stream URL, the DRM settings and the ad settings are reached through getters
 * instead of the private fields, and the poster path is normalized to https in the same way as
 * Ad's tag. writeToParcel and PlayerConfigCreator must agree exactly on order and encoding: each
 * nullable field is preceded by a 0 or 1 presence flag, Booleans travel as ints, and preload, src
 * and the poster are written without a flag.
 */
package com.ixrilio.android.player.internal.network.model

import android.os.Parcel
import android.os.Parcelable
import com.ixrilio.android.player.event.model.Metadata
import com.ixrilio.android.player.media.drm.DrmConfig
import com.google.gson.annotations.SerializedName

data class PlayerConfig(
    private val ima: ImaAds?,
    val metadata: Metadata?,
    val preload: String,
    val autoplay: Int?,
    val dvr: Boolean?,
    val live: Boolean?,
    @SerializedName("subtitles") val subtitleTracks: Subtitles?,
    private val src: Source,
    @SerializedName("poster") private val posterRaw: String?
) : Parcelable {
    val drmConfig: DrmConfig? get() = src.getDrmConfig()

    val sourceUrl: String? get() = src.getUrl()

    val imaConfig: ImaAds? get() = ima

    /**
     * Null stays null; otherwise a path without an "http" prefix gets "https:" in front of it.
     */
    val posterUrl: String? get() = posterRaw?.let {
        if (posterRaw.startsWith("http")) posterRaw else "https:$posterRaw"
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PlayerConfig> = PlayerConfigCreator()
    }

    class PlayerConfigCreator : Parcelable.Creator<PlayerConfig> {
        override fun newArray(size: Int): Array<PlayerConfig?> = arrayOfNulls(size)

        /**
         * Kotlin evaluates the constructor arguments left to right, so these reads happen in the
         * same order writeToParcel wrote the values.
         */
        override fun createFromParcel(parcel: Parcel): PlayerConfig = PlayerConfig(
            if (parcel.readInt() == 0) null else ImaAds.CREATOR.createFromParcel(parcel),
            if (parcel.readInt() == 0) null else Metadata.CREATOR.createFromParcel(parcel),
            parcel.readString()!!,
            if (parcel.readInt() == 0) null else parcel.readInt(),
            if (parcel.readInt() == 0) null else parcel.readInt() != 0,
            if (parcel.readInt() == 0) null else parcel.readInt() != 0,
            if (parcel.readInt() == 0) null else Subtitles.CREATOR.createFromParcel(parcel),
            Source.CREATOR.createFromParcel(parcel),
            parcel.readString()
        )
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        if (ima == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            ima.writeToParcel(out, flags)
        }
        if (metadata == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            metadata.writeToParcel(out, flags)
        }
        out.writeString(preload)

        if (autoplay == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(autoplay)
        }

        if (dvr == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(if (dvr) 1 else 0)
        }

        if (live == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(if (live) 1 else 0)
        }

        if (subtitleTracks == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            subtitleTracks.writeToParcel(out, flags)
        }

        // Source is written with no presence flag, and the creator reads it unconditionally.
        src.writeToParcel(out, flags)
        // writeString accepts null and readString gives it back, so the poster needs no flag.
        out.writeString(posterRaw)
    }
}
