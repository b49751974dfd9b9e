package com.ixrilio.android.player.internal.network.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Data class representing a text track.
 * @property lang Language of the text track.
 * @property src Source of the text track.
 * @property label Label of the text track.
 * @property kind Kind of the text track.
 * @property crossorigin Crossorigin attribute of the text track.
 * @constructor Creates a new instance of [TextTrack].
 */
data class TextTrack(
    val lang: String,
    val src: String,
    val label: String,
    val kind: String,
    val crossorigin: String
): Parcelable {
    /**
     * Zero means the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Fields are written in declaration order; createFromParcel must read them back in exactly
     * this order, or values land in the wrong properties.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            // Kotlin callers can't pass null for these fields, so a track built in code passes the
            // reader's non-null checks on the way back.
            writeString(lang)
            writeString(src)
            writeString(label)
            writeString(kind)
            writeString(crossorigin)
        }

    }

    /**
     * Creator of [TextTrack] instances.
     * @see [Parcelable.Creator]
     */
    class TextTrackCreator : Parcelable.Creator<TextTrack> {
        /**
         * The five strings are read in write order; swapping any two on either side raises no type
         * error, because all five are Strings, and the values simply land in the wrong fields.
         */
        override fun createFromParcel(parcel: Parcel): TextTrack {
            with(parcel) {
                // Each readString() result is asserted non-null, so a parcel written with a null
                // or missing field throws here instead of building a TextTrack.
                return TextTrack(
                    readString()!!, // lang
                    readString()!!, // src
                    readString()!!, // label
                    readString()!!, // kind
                    readString()!! // crossorigin
                )
            }
        }

        /**
         * Elements start as null; the Parcelable framework fills the array afterwards.
         */
        override fun newArray(size: Int): Array<TextTrack?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Holds the creator of [TextTrack].
     * @see [Parcelable.Creator]
     */
    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which is where Parcelable lookup expects to
         * find it.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<TextTrack> = TextTrackCreator()
    }
}
