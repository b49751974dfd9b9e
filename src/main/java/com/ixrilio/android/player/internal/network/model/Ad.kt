/*
 * Holds one ad entry, with its tag URL, its time and its timeout, read from JSON and passed
 * between Android components as a Parcelable. writeToParcel and AdCreator use the same order (int,
 * long, string), and they must stay matched.
 */
package com.ixrilio.android.player.internal.network.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class Ad(
    val timeoutInMs: Int,
    val time: Long,
    @SerializedName("adTag") private val adTagRaw: String
) : Parcelable {

    /**
     * A protocol-relative tag starting with "//" gets "https:" prefixed; any value that starts
     * with "http" is kept as it is.
     */
    val adTagUrl: String get() = if (adTagRaw.startsWith("http")) adTagRaw else "https:$adTagRaw"

    companion object {

        const val TIME_START: Long = 0
        const val TIME_END: Long = -1

        @JvmField
        val CREATOR: Parcelable.Creator<Ad> = AdCreator()
    }

    class AdCreator : Parcelable.Creator<Ad> {
        override fun newArray(size: Int): Array<Ad?> = arrayOfNulls(size)

        override fun createFromParcel(parcel: Parcel): Ad = Ad(
            parcel.readInt(),
            parcel.readLong(),
            parcel.readString()!!
        )
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(timeoutInMs)
        out.writeLong(time)
        out.writeString(adTagRaw)
    }
}
