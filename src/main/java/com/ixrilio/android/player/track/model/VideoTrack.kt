package com.ixrilio.android.player.track.model

import android.os.Parcel
import android.os.Parcelable
import androidx.media3.common.C

/**
 * A video quality. The "auto" entry has id -1 and no size; the id is the level that
 * Ixrilio.setVideoTrack selects.
 */
data class VideoTrack(
    val id: Int,
    val name: String,
    val width: Int?,
    val height: Int?,
    val trackType: Int,
    val groupId: Int,
    val trackId: Int
) : Track(trackType, C.TRACK_TYPE_VIDEO, groupId, trackId) {

    /**
     * The write order must match CREATOR's read order; a missing size is written as -1.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        // id is written as is, so the auto entry's -1 survives the round trip, unlike a missing
        // width or height.
        out.writeInt(id)
        out.writeString(name)
        // The reader maps any negative value back to null, so a negative size would also come back
        // as null.
        out.writeInt(width ?: -1)
        out.writeInt(height ?: -1)
        out.writeInt(trackType)
        out.writeInt(groupId)
        out.writeInt(trackId)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<VideoTrack> = object : Parcelable.Creator<VideoTrack> {
            override fun createFromParcel(parcel: Parcel) = VideoTrack(
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readInt().takeIf { it >= 0 },
                parcel.readInt().takeIf { it >= 0 },
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt()
            )

            override fun newArray(size: Int) = arrayOfNulls<VideoTrack>(size)
        }
    }
}
