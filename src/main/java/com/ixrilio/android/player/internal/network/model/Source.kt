/*
 * Picks what to play from a source that may arrive as a plain URL, a list of URLs, an object, or a
 * list of objects, and derives a Widevine DrmConfig from the same choice. getUrl and getDrmConfig
 * check these forms in a fixed order, prefer HLS, and skip objects whose DRM map has no Widevine
 * entry. Source, Src and Drm each write themselves to a Parcel in a layout that their CREATOR
 * reads back in the same order.
 */
package com.ixrilio.android.player.internal.network.model

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import androidx.media3.common.C
import androidx.media3.common.util.Util
import com.ixrilio.android.player.media.drm.DrmConfig
import com.google.gson.annotations.SerializedName

data class Source(
  var srcString: String? = null,
  var srcStringArray: ArrayList<String>? = null,
  var srcObject: Src? = null,
  var srcObjectArray: ArrayList<Src>? = null
) : Parcelable {

  /**
   * Extract DRM config from the source object. Returns null for non-DRM playback.
   */
  fun getDrmConfig(): DrmConfig? {
    // A set srcObject decides the answer on its own: if it has no Widevine entry, null is returned
    // without looking at srcObjectArray.
    srcObject?.let { return buildDrmConfig(it) }
    srcObjectArray?.pickSrcObject()?.let { return buildDrmConfig(it) }
    return null
  }

  /**
   * Pick a Src object that has no DRM or has Widevine DRM.
   * HLS sources are preferred, otherwise the first match is used.
   */
  private fun ArrayList<Src>.pickSrcObject(): Src? {
    // Entries without DRM stay eligible, so the chosen object may be clear content, and
    // buildDrmConfig then yields null.
    val drmSources = filter { it.drm == null || it.drm.hasWidevineDrm() }
    // Prefer HLS
    drmSources.firstOrNull { it.src.isHlsUrl() }?.let { return it }
    return drmSources.firstOrNull()
  }

  /**
   * Check whether a Src's DRM map contains a Widevine entry.
   */
  private fun HashMap<String, Src.Drm>.hasWidevineDrm(): Boolean = findWidevineDrm() != null

  fun getUrl(): String? {
    srcString?.let { return it }
    // A non-null array ends the search even when it is empty, since firstOrNull then returns null
    // and the object fields are never checked. For example, ["a.mp4", "b.m3u8"] gives "b.m3u8",
    // because Media3 infers HLS from the .m3u8 extension.
    srcStringArray?.let { strings ->
      // Prefer an HLS stream from the array
      strings.firstOrNull { it.isHlsUrl() }?.let { return it }
      return strings.firstOrNull()
    }
    // Unlike the array case, an object whose DRM lacks Widevine falls through to srcObjectArray.
    srcObject?.let { if (it.drm == null || it.drm.hasWidevineDrm()) return it.src }
    srcObjectArray?.let { return it.pickSrcObject()?.src }
    return null
  }

  private fun String.isHlsUrl(): Boolean =
    Util.inferContentType(Uri.parse(this)) == C.CONTENT_TYPE_HLS

  private fun buildDrmConfig(src: Src): DrmConfig? {
    val drmMap = src.drm ?: return null
    if (!drmMap.hasWidevineDrm()) return null
    val widevineDrm = drmMap.findWidevineDrm() ?: return null
    return DrmConfig(
      scheme = DrmConfig.Scheme.WIDEVINE,
      licenseUrl = widevineDrm.licenseServer
    )
  }

  /**
   * Matching is a case-sensitive substring test on the key, so "com.widevine.alpha" matches but
   * "Widevine" does not. With several matches, the map's iteration order picks one.
   */
  private fun HashMap<String, Src.Drm>.findWidevineDrm(): Src.Drm? =
    entries.firstOrNull { it.key.contains("widevine") }?.value

  override fun describeContents() = 0

  /**
   * Nullable objects are written behind a 0/1 presence int, and the object list also writes its
   * size. createFromParcel reads the four fields in this same order.
   */
  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeString(srcString)
    dest.writeStringList(srcStringArray)
    val srcObject = this.srcObject
    if (srcObject == null) dest.writeInt(0)
    else {
      dest.writeInt(1)
      srcObject.writeToParcel(dest, flags)
    }
    val srcObjectArray = this.srcObjectArray
    if (srcObjectArray == null) dest.writeInt(0)
    else {
      dest.writeInt(1)
      dest.writeInt(srcObjectArray.size)
      srcObjectArray.forEach { it.writeToParcel(dest, flags) }
    }
  }

  data class Src(val src: String, val type: String, val drm: HashMap<String, Drm>?) : Parcelable {
    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) {
      dest.writeString(src)
      dest.writeString(type)
      // Map entries are written as key then Drm. The reader rebuilds them into a HashMap, so entry
      // order is not kept.
      if (drm == null) dest.writeInt(0)
      else {
        dest.writeInt(1)
        dest.writeInt(drm.size)
        drm.forEach {
          dest.writeString(it.key)
          it.value.writeToParcel(dest, flags)
        }
      }
    }

    data class Drm(
      @SerializedName("license_server") val licenseServer: String
    ) : Parcelable {
      override fun describeContents() = 0
      override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(licenseServer)
      }

      companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Drm> = object : Parcelable.Creator<Drm> {
          override fun createFromParcel(source: Parcel) = Drm(source.readString()!!)
          override fun newArray(size: Int) = arrayOfNulls<Drm>(size)
        }
      }
    }

    companion object {
      @JvmField
      val CREATOR: Parcelable.Creator<Src> = object : Parcelable.Creator<Src> {
        override fun createFromParcel(source: Parcel) = Src(
          source.readString()!!,
          source.readString()!!,
          if (source.readInt() == 0) null else hashMapOf<String, Drm>().apply { repeat(source.readInt()) { this[source.readString()!!] = Drm.CREATOR.createFromParcel(source) } }
        )
        override fun newArray(size: Int) = arrayOfNulls<Src>(size)
      }
    }
  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<Source> = object : Parcelable.Creator<Source> {
      override fun createFromParcel(source: Parcel) = Source(
        source.readString(),
        source.createStringArrayList(),
        if (source.readInt() == 0) null else Src.CREATOR.createFromParcel(source),
        if (source.readInt() == 0) null else source.readInt().let { size -> ArrayList<Src>(size).apply { repeat(size) { this.add(Src.CREATOR.createFromParcel(source)) } } }
      )
      override fun newArray(size: Int) = arrayOfNulls<Source>(size)
    }
  }
}
