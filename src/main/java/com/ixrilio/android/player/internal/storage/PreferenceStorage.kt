/*
 * Keeps string and long values under keys in one private SharedPreferences file. Each call looks
 * the file up again from the given context, and writes go through apply, so they reach disk in the
 * background.
 */
package com.ixrilio.android.player.internal.storage

import android.content.Context
import android.content.SharedPreferences

/**
 * Values the player keeps across restarts, in the app's shared preferences.
 */
internal object PreferenceStorage {
    private const val PREFERENCES_NAME = "com.ixrilio.android.player"

    private fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * Null when nothing is stored under the key.
     */
    fun getString(context: Context, key: String): String? = preferences(context).getString(key, null)

    fun putString(context: Context, key: String, value: String) {
        preferences(context).edit().putString(key, value).apply()
    }

    /**
     * Returns -1 when no value is stored under the key.
     */
    fun getLong(context: Context, key: String): Long = preferences(context).getLong(key, -1L)

    fun putLong(context: Context, key: String, value: Long) {
        preferences(context).edit().putLong(key, value).apply()
    }

    /**
     * Removes the key, so getString then gives null and getLong gives -1.
     */
    fun clear(context: Context, key: String) {
        preferences(context).edit().remove(key).apply()
    }
}
