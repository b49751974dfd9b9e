package garsatix.com.gp

import android.os.Parcel
import android.os.Parcelable
import com.ixrilio.android.player.internal.network.gson.GsonHelper
import com.ixrilio.android.player.internal.network.model.PlayerConfig
import com.ixrilio.android.player.media.drm.DrmConfig
import com.ixrilio.android.player.track.model.AudioTrack
import com.ixrilio.android.player.track.model.SubtitleTrack
import com.ixrilio.android.player.track.model.VideoTrack
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** What crosses the session in Bundles comes back whole: the platform config, DRM config and tracks. */
@RunWith(RobolectricTestRunner::class)
class ParcelTest {
    private fun <T : Parcelable> roundTrip(value: T, creator: Parcelable.Creator<T>): T {
        val parcel = Parcel.obtain()
        value.writeToParcel(parcel, 0)
        // Reading starts where writing ended unless the position is rewound.
        parcel.setDataPosition(0)
        // Recycled only after the copy is built from it.
        return creator.createFromParcel(parcel).also { parcel.recycle() }
    }

    @Test
    fun sessionModelsSurviveTheParcel() {
        // Every media id in the catalogue is checked.
        val catalogue = GsonHelper.fromString(File("stubs/platform/catalogue.json").readText(), Map::class.java)
        for (media in catalogue.keys) {
            // Gson gives untyped maps here, so each entry goes back to JSON and is parsed as
            // PlayerConfig.
            val config = GsonHelper.fromString(GsonHelper.toJson(catalogue[media]!!), PlayerConfig::class.java)
            assertEquals(config, roundTrip(config, PlayerConfig.CREATOR))
        }
        // Two entries, so more than one key/value pair crosses the parcel.
        val drm = DrmConfig(DrmConfig.Scheme.CLEAR_KEY, "https://l", true, linkedMapOf("a" to "1", "b" to "2"))
        assertEquals(drm, roundTrip(drm, DrmConfig.CREATOR))
        // The -1 values and nulls check that absent and negative fields survive.
        val auto = VideoTrack(-1, "Auto", null, null, 0, -1, -1)
        assertEquals(auto, roundTrip(auto, VideoTrack.CREATOR))
        val audio = AudioTrack(1, "Svenska", "sv", 1, 1, 0)
        assertEquals(audio, roundTrip(audio, AudioTrack.CREATOR))
        val subtitle = SubtitleTrack("Captions off", "Captions off", "Captions off", 2, -1, -1)
        assertEquals(subtitle, roundTrip(subtitle, SubtitleTrack.CREATOR))
    }
}
