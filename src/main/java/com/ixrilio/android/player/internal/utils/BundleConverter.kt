package com.ixrilio.android.player.internal.utils

import android.os.Bundle
import android.os.Parcelable
import androidx.media3.common.PlaybackException
import java.io.Serializable

internal object BundleConverter {
    fun toBundle(value: Any, key: String): Bundle =
        Bundle().apply {
            // Branch order matters: a Parcelable or PlaybackException that is also Serializable
            // takes the earlier branch. A PlaybackException returns its own bundle and ignores key;
            // unmatched types yield an empty bundle.
            when (value) {
                is Parcelable -> putParcelable(key, value)
                is Float -> putFloat(key, value)
                is Int -> putInt(key, value)
                is String -> putString(key, value)
                is PlaybackException ->
                    return value.toBundle()
                is Enum<*> -> putString(key, value.name)
                is ArrayList<*> ->
                    @Suppress("UNCHECKED_CAST")
                    putParcelableArrayList(key, value as ArrayList<Parcelable>)
                is Serializable -> putSerializable(key, value)
            }
        }
}
