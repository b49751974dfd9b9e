/*
 * Carries a session identifier between Android components. Each instance gets a fresh random UUID
 * string unless one is passed in. The parcel holds only that string, and the creator rebuilds a
 * Media from it.
 */
package com.ixrilio.android.player.media

import android.os.Parcel
import android.os.Parcelable
import java.util.UUID

open class Media(internal val sessionId: String = UUID.randomUUID().toString()) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(sessionId)
    }

    class MediaCreator : Parcelable.Creator<Media> {
        override fun createFromParcel(parcel: Parcel): Media? {
            return Media(parcel.readString())
        }

        override fun newArray(size: Int): Array<Media?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Media> = MediaCreator()
    }
}
