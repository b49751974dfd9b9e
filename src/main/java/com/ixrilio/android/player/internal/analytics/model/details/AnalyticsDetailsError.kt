package com.ixrilio.android.player.internal.analytics.model.details

/**
 * All three fields are nullable, so an error can be reported with any subset of message, code and
 * stack text.
 */
internal data class AnalyticsDetailsError(
    private val errorMessage: String?,
    private val errorCode: Int?,
    private val stackTrace: String?
) : AnalyticsDetail {

    fun getErrorCodeValue() = this.errorCode
    fun getErrorMessageValue() = this.errorMessage
    fun getErrorStaclValue() = this.stackTrace
}
