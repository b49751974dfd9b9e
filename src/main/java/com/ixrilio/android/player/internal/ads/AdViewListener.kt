/*
 * Callback contract for attaching a media3 AdViewProvider and later detaching it.
 */
package com.ixrilio.android.player.internal.ads

import androidx.media3.common.AdViewProvider

interface AdViewListener {

    fun attachAdView(adViewProvider: AdViewProvider)

    fun detachAdView()
}
