/*
 * Sets up IMA client-side ad insertion for Media3 playback. createImaAdsLoader builds an
 * ImaAdsLoader with fixed VAST and media load timeouts, the caller's event and error listeners,
 * and optional SDK settings. createMediaSourceFactory takes an already built loader, so the loader
 * has to exist first. It gives that loader to every ads configuration, with no ad container view,
 * and loads network media through an HTTP data source that sends the app's user-agent string.
 */
package com.ixrilio.android.player.internal.mediaSource

import android.content.Context
import android.view.ViewGroup
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ima.ImaAdsLoader
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.ads.AdsLoader
import com.ixrilio.android.R
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings

@UnstableApi
internal object AdsMediaSourceFactory {

    /**
     * 4000 ms is used as both the VAST load timeout and the media load timeout.
     */
    private const val TIMEOUT_MS = 4000
    private fun resolveAdsLoader(adsLoader: AdsLoader, config: MediaItem.AdsConfiguration): AdsLoader {
        // Every ads configuration is served by the same loader
        return adsLoader
    }
    /**
     * DefaultMediaSourceFactory calls the provider lambda once per ads configuration it meets, and
     * each call returns the same shared loader.
     */
    internal fun createMediaSourceFactory(context: Context, adsLoader: AdsLoader): DefaultMediaSourceFactory{
        return DefaultMediaSourceFactory(context)
            .setDataSourceFactory(createDataSourceFactory(context))
            .setLocalAdInsertionComponents(
                { config: MediaItem.AdsConfiguration -> resolveAdsLoader(adsLoader, config) },
                ::createAdContainer
            )
    }

    internal fun createImaAdsLoader(
        context: Context,
        listener: AdEvent.AdEventListener,
        errorListener: AdErrorEvent.AdErrorListener,
        imaSdkSettings: ImaSdkSettings?
    ): ImaAdsLoader {
        val builder = ImaAdsLoader.Builder(context)
            .setVastLoadTimeoutMs(TIMEOUT_MS)
            .setMediaLoadTimeoutMs(TIMEOUT_MS)
            .setAdEventListener(listener)
            .setAdErrorListener(errorListener)
        
        // When imaSdkSettings is null, the builder keeps its own default SDK settings.
        if (imaSdkSettings != null) {
            builder.setImaSdkSettings(imaSdkSettings)
        }

        return builder.build()
    }

    // No container view is provided for the ad UI
    private fun createAdContainer(): ViewGroup? {
        return null
    }

    private fun createDataSourceFactory(context: Context): DefaultDataSource.Factory {
        // DefaultDataSource serves non-network URIs itself and sends network requests through the
        // wrapped HTTP factory, so the user agent applies only to HTTP traffic.
        return DefaultDataSource.Factory(
            context,
            DefaultHttpDataSource
                .Factory()
                .setUserAgent(context.getString(R.string.ixrilio_user_agent))
        )
    }

}
