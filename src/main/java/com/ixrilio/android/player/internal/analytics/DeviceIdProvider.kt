/*
 * Gives the install a stable device id: a random UUID is generated and saved to PreferenceStorage
 * on the first call, and every later call reads it back.
 */
package com.ixrilio.android.player.internal.analytics

import android.content.Context
import com.ixrilio.android.player.internal.storage.PreferenceStorage
import java.util.UUID

internal object DeviceIdProvider {

    private const val DEVICE_ID_KEY = "device_id"

    fun getDeviceId(context: Context): String {
        // A null result means no id has been stored yet, so a new one is created below.
        PreferenceStorage.getString(context, DEVICE_ID_KEY)?.let {
            return it
        }

        val newId = UUID.randomUUID().toString()
        PreferenceStorage.putString(context, DEVICE_ID_KEY, newId)
        return newId
    }
}
