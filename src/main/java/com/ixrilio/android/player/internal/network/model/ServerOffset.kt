package com.ixrilio.android.player.internal.network.model

import com.google.gson.annotations.SerializedName

/**
 * Server time offset parsed from server JSON
 */

internal data class ServerOffset(
  @SerializedName("millisUtc") val millisUtc: Long
)
