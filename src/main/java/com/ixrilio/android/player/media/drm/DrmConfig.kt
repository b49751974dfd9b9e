/*
 * Bundles DRM settings so they can be passed through a Parcel: the scheme, the license URL, a
 * multi-session flag and an optional map of key request properties. writeToParcel and
 * DrmConfigCreator must use the same field order. That order is the scheme's name, the URL, an int
 * for the flag, and an int presence marker. If the map is present, its size follows, then
 * alternating key and value strings.
 */
package com.ixrilio.android.player.media.drm

import android.os.Parcel
import android.os.Parcelable

data class DrmConfig(
        val scheme: Scheme,
        val licenseUrl: String,
        val multiSession: Boolean = false,
        val keyRequestProperties: Map<String, String>? = null
) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        scheme.writeToParcel(out, flags)
        out.writeString(licenseUrl)
        out.writeInt(if (multiSession) 1 else 0)
        // A leading 1 or 0 tells a null map apart from an empty one, which a size of 0 alone could
        // not.
        if (keyRequestProperties != null) {
            out.writeInt(1)
            out.writeInt(keyRequestProperties.size)
            keyRequestProperties.entries.forEach {
                out.writeString(it.key)
                out.writeString(it.value)
            }
        } else {
            out.writeInt(0)
        }
    }

    class DrmConfigCreator : Parcelable.Creator<DrmConfig> {
        override fun createFromParcel(parcel: Parcel): DrmConfig? {
            return DrmConfig(
                    scheme = Scheme.CREATOR.createFromParcel(parcel),
                    licenseUrl = parcel.readString(),
                    multiSession = parcel.readInt() != 0,
                    keyRequestProperties = if (parcel.readInt() == 0) null else {
                        val propertiesSize = parcel.readInt()
                        // LinkedHashMap keeps the entries in the order they were written.
                        val map = LinkedHashMap<String, String>(propertiesSize)
                        for (x in 0 until propertiesSize) {
                            map[parcel.readString()] = parcel.readString()
                        }
                        map
                    }
            )
        }

        override fun newArray(size: Int): Array<DrmConfig?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DrmConfig> = DrmConfigCreator()
    }

    enum class Scheme(val value: String) : Parcelable {
        WIDEVINE("widevine"),
        PLAY_READY("playready"),
        CLEAR_KEY("clearkey");

        override fun describeContents() = 0

        override fun writeToParcel(out: Parcel, flags: Int) {
            // Writes the constant's name rather than value, because the creator rebuilds it with
            // valueOf, which matches names such as PLAY_READY.
            out.writeString(name)
        }

        class SchemeCreator : Parcelable.Creator<Scheme> {
            override fun createFromParcel(parcel: Parcel) = valueOf(parcel.readString())

            override fun newArray(size: Int): Array<Scheme?> {
                return arrayOfNulls(size)
            }
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Scheme> = SchemeCreator()
        }
    }
}
