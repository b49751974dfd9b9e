/*
 * Error detail payload whose message, code and stack trace are all nullable.
 */
package com.ixrilio.android.player.internal.analytics.model.details

internal data class AnalyticsDetailsError(
    val errorMessage: String?,
    val errorCode: Int?,
    val stackTrace: String?
) : AnalyticsDetail
