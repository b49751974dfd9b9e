/*
 * Describes one subtitle track and lets it travel as a Parcelable. Unlike AudioTrack, its id is a
 * string, so three strings are written before the three ints, and CREATOR reads them back in that
 * order. The base Track gets media3's text track type.
 */
package com.ixrilio.android.player.track.model

import android.os.Parcel
import android.os.Parcelable
import androidx.media3.common.C

/**
 * A subtitle track. The "Captions off" entry stands for turning subtitles off.
 */
data class SubtitleTrack(
    val id: String,
    val name: String,
    val language: String,
    val trackType: Int,
    val groupId: Int,
    val trackId: Int
) : Track(trackType, C.TRACK_TYPE_TEXT, groupId, trackId) {

    /**
     * The write order must match CREATOR's read order.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id)
        out.writeString(name)
        out.writeString(language)
        out.writeInt(trackType)
        out.writeInt(groupId)
        out.writeInt(trackId)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SubtitleTrack> = object : Parcelable.Creator<SubtitleTrack> {
            // The three readString()!! calls hold because id, name and language are non-null when
            // written.
            override fun createFromParcel(parcel: Parcel) = SubtitleTrack(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt()
            )

            override fun newArray(size: Int) = arrayOfNulls<SubtitleTrack>(size)
        }
    }
}
