/*
 * Turns a list of IMA ad entries into ordered ad breaks for the player and carries that list
 * across a Parcel. buildAdBreaks sorts the entries by time with OffsetComparator, keeps only the
 * first pre-roll and first post-roll, and merges entries that share a mid-roll offset into one
 * break. writeToParcel and CREATOR must keep the same layout: a 0/1 presence int, then the count,
 * then each Ad.
 */
package com.ixrilio.android.player.internal.network.model

import android.os.Parcel
import android.os.Parcelable
import com.ixrilio.android.player.media.ad.AdBreak

data class ImaAds(private val ads: ArrayList<Ad>?) : Parcelable {
  fun buildAdBreaks(): ArrayList<AdBreak> {
    val adBreaks = arrayListOf<AdBreak>()
    var preRollAdded = false
    var postRollAdded = false
    val sortedAds = ads?.sortedWith(OffsetComparator()) ?: return adBreaks
    // The list is sorted, so equal offsets are adjacent and checking the previous entry is enough.
    // For example, times 30, 30, 60 give two breaks, the first holding two tags. Here last() is
    // always the break the previous entry created.
    sortedAds.forEachIndexed { pos, ad ->
      when (ad.time) {
        Ad.TIME_START -> if (!preRollAdded) {
          adBreaks.add(AdBreak(ad.adTagUrl, AdBreak.Roll.PRE))
          preRollAdded = true
        }
        Ad.TIME_END -> if (!postRollAdded) {
          adBreaks.add(AdBreak(ad.adTagUrl, AdBreak.Roll.POST))
          postRollAdded = true
        }
        // Ads sharing an offset with the previous one join its break
        else -> if (pos != 0 && ad.time == sortedAds[pos - 1].time) {
          adBreaks.last().adTags.add(ad.adTagUrl)
        } else {
          adBreaks.add(AdBreak(arrayListOf(ad.adTagUrl), ad.time))
        }
      }
    }
    return adBreaks
  }

  class OffsetComparator : Comparator<Ad> {
    override fun compare(a: Ad?, b: Ad?) = a!!.time.compareTo(b!!.time)
  }
  override fun describeContents() = 0
  override fun toString() = "Ima(ads=$ads)"
  override fun writeToParcel(dest: Parcel, flags: Int) {
    if (ads == null) dest.writeInt(0)
    else {
      dest.writeInt(1)
      dest.writeInt(ads.size)
      ads.forEach { it.writeToParcel(dest, flags) }
    }
  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<ImaAds> = object : Parcelable.Creator<ImaAds> {
      override fun createFromParcel(src: Parcel): ImaAds {
        return ImaAds(if (src.readInt() == 0) null else src.readInt().let { size -> ArrayList<Ad>(size).apply { repeat(size) { this.add(Ad.CREATOR.createFromParcel(src)) } } })
      }
      override fun newArray(size: Int) = arrayOfNulls<ImaAds>(size)
    }
  }
}
