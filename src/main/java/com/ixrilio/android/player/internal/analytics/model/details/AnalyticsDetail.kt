/*
 * Sealed marker grouping the progress, size, volume and error analytics detail payloads.
 */
package com.ixrilio.android.player.internal.analytics.model.details

internal sealed interface AnalyticsDetail
