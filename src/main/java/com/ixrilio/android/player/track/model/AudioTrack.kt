/*
 * Describes one audio track and lets it travel as a Parcelable. writeToParcel writes the six
 * fields in order, and CREATOR rebuilds the track by reading them back in that same order. The
 * base Track gets media3's audio track type.
 */
package com.ixrilio.android.player.track.model

import android.os.Parcel
import android.os.Parcelable
import androidx.media3.common.C

/**
 * An audio track; trackType holds the renderer index the track is mapped to.
 */
data class AudioTrack(
    val id: Int,
    val name: String,
    val language: String,
    val trackType: Int,
    val groupId: Int,
    val trackId: Int
) : Track(trackType, C.TRACK_TYPE_AUDIO, groupId, trackId) {

    /**
     * The write order must match CREATOR's read order.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(id)
        out.writeString(name)
        out.writeString(language)
        out.writeInt(trackType)
        out.writeInt(groupId)
        out.writeInt(trackId)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AudioTrack> = object : Parcelable.Creator<AudioTrack> {
            // readString()!! throws on a null string; writeToParcel always writes a non-null name
            // and language, so its parcels read back.
            override fun createFromParcel(parcel: Parcel) = AudioTrack(
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt()
            )

            override fun newArray(size: Int) = arrayOfNulls<AudioTrack>(size)
        }
    }
}
