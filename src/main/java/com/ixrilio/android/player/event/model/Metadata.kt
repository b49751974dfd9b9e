package com.ixrilio.android.player.event.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * Data class representing metadata information.
 *
 * @property title The title of the media content.
 * @property subtitle The subtitle or description of the media content.
 * @property mediaId Unique identifier for the media content.
 * @property sitegroupId Identifier for the site group associated with the media.
 * @property siteId Identifier for the site associated with the media.
 * @property playerId Identifier for the player associated with the media.
 * @property categoryId Identifier for the category of the media content.
 * @property categoryName Name of the category to which the media belongs.
 */
data class Metadata(
    val title: String?,
    val subtitle: String?,
    @SerializedName("media_id") val mediaId: String?,
    @SerializedName("sitegroup_id") val sitegroupId: String?,
    @SerializedName("site_id") val siteId: String?,
    @SerializedName("player_id") val playerId: String?,
    @SerializedName("category_id") val categoryId: String?,
    @SerializedName("category_name") val categoryName: String?
) : Parcelable {


    override fun describeContents(): Int {
        return 0
    }

    /**
     * Field order here must match the read order in Creator.createFromParcel; reordering either
     * side shifts every value into the wrong property. Null strings are written as null and read
     * back as null.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(title)
        out.writeString(subtitle)
        out.writeString(mediaId)
        out.writeString(sitegroupId)
        out.writeString(siteId)
        out.writeString(playerId)
        out.writeString(categoryId)
        out.writeString(categoryName)
    }

    /**
     * Reads the eight strings in the same order writeToParcel writes them, matching the
     * constructor's parameter order.
     */
    class Creator : Parcelable.Creator<Metadata> {
        override fun createFromParcel(parcel: Parcel): Metadata {
            return Metadata(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )
        }

        /**
         * Returns an array of nulls of the requested size, as Parcelable.Creator requires.
         */
        override fun newArray(size: Int): Array<Metadata?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        /**
         * Creator for Parcelable, allowing an instance of this class
         * to be created from a Parcel.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<Metadata> = Creator()
    }

}
