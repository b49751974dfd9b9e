/*
 * Carries a list of subtitle text tracks across a Parcel as a count followed by each TextTrack,
 * which CREATOR reads back in the same order into a mutable list. An empty list writes only the
 * zero count.
 */
package com.ixrilio.android.player.internal.network.model

import android.os.Parcel
import android.os.Parcelable

data class Subtitles(val tracks: List<TextTrack>) : Parcelable {
  override fun describeContents() = 0
  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeInt(tracks.size)
    tracks.forEach { it.writeToParcel(dest, flags) }
  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<Subtitles> = object : Parcelable.Creator<Subtitles> {
      override fun createFromParcel(src: Parcel) = Subtitles(mutableListOf<TextTrack>().apply { repeat(src.readInt()) { this.add(TextTrack.CREATOR.createFromParcel(src)) } })
      override fun newArray(size: Int) = arrayOfNulls<Subtitles>(size)
    }
  }
}
