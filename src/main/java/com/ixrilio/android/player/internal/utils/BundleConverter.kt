package com.ixrilio.android.player.internal.utils

import android.os.Bundle
import android.os.Parcelable
import androidx.media3.common.Bundleable
import java.io.Serializable

internal object BundleConverter {
    fun Any.toBundle(key: String): Bundle =
        Bundle().apply {
            // Branch order matters: a Parcelable or Bundleable that is also Serializable takes the
            // earlier branch. A Bundleable returns its own bundle and ignores key; unmatched types
            // yield an empty bundle.
            when (this@toBundle) {
                is Parcelable -> putParcelable(key, this@toBundle)
                is Float -> putFloat(key, this@toBundle)
                is Int -> putInt(key, this@toBundle)
                is String -> putString(key, this@toBundle)
                is Bundleable ->
                    return this@toBundle.toBundle()
                is Enum<*> -> putString(key, this@toBundle.name)
                is ArrayList<*> ->
                    @Suppress("UNCHECKED_CAST")
                    putParcelableArrayList(key, this@toBundle as ArrayList<Parcelable>)
                is Serializable -> putSerializable(key, this@toBundle)
            }
        }
}
