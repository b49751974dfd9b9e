package com.ixrilio.android.player.media

import android.os.Parcel
import android.os.Parcelable
import java.util.UUID

/**
 * The parcel form carries only sessionId, so subclass fields are lost across a parcel round trip.
 */
open class MediaSession2(internal val sessionId: String = UUID.randomUUID().toString()) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(sessionId)
    }

    class SessionCreator : Parcelable.Creator<MediaSession2> {
        override fun createFromParcel(parcel: Parcel): MediaSession2? {
            // Reads back the single string written by writeToParcel.
            return MediaSession2(parcel.readString())
        }

        override fun newArray(size: Int): Array<MediaSession2?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MediaSession2> = SessionCreator()
    }
}
