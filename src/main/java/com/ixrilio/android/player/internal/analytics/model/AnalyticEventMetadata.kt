/*
 * Carries the values each AnalyticEvent copies when it is constructed. Only osVersion is non-null,
 * and only serverTimeOffset can be reassigned.
 */
package com.ixrilio.android.player.internal.analytics.model

data class AnalyticEventMetadata internal constructor(
    val appId: String?,
    val sessionId: String?,
    val deviceId: String?,
    val version: String?,
    val commit: String?,
    val imaSdkVersion: String?,
    val platform: String?,
    val token: String?,
    var serverTimeOffset: Long?,
    val osVersion: String,
)
