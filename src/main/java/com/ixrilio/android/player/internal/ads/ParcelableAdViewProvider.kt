/*
 * Adapts a lambda that supplies the ad container ViewGroup into a media3 AdViewProvider that can
 * also travel in a Parcel. writeToParcel stores the lambda as a Serializable, and CREATOR restores
 * it through ViewProviderCreator.
 */
package com.ixrilio.android.player.internal.ads

import android.os.Parcel
import android.os.Parcelable
import android.view.ViewGroup
import androidx.media3.common.AdViewProvider
import java.io.Serializable

class ParcelableAdViewProvider(
    private val viewProvider: () -> ViewGroup
) : AdViewProvider, Parcelable {

    override fun getAdViewGroup(): ViewGroup {
        // The lambda runs on every call, so the caller gets whatever ViewGroup it returns at that
        // moment.
        return viewProvider.invoke()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // This requires viewProvider to implement Serializable, otherwise the cast throws
        // ClassCastException.
        parcel.writeSerializable(viewProvider as Serializable?)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ParcelableAdViewProvider> = ViewProviderCreator()
    }

    class ViewProviderCreator : Parcelable.Creator<ParcelableAdViewProvider> {
        override fun createFromParcel(parcel: Parcel): ParcelableAdViewProvider {
            return ParcelableAdViewProvider(parcel.readSerializable() as () -> ViewGroup)
        }

        override fun newArray(size: Int): Array<ParcelableAdViewProvider?> {
            return arrayOfNulls(size)
        }
    }
}
