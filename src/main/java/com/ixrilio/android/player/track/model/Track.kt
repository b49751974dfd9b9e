package com.ixrilio.android.player.track.model

import android.os.Parcelable

/**
 * A track the player can select, located by the track selector's mapping: the renderer, the
 * track type (a media3 C.TRACK_TYPE_* value), the group within the renderer and the track within
 * the group. These are left out of the JSON sent to the controls.
 */
abstract class Track(
    @Transient val rendererIndex: Int,
    @Transient val type: Int,
    @Transient val trackGroupIndex: Int,
    @Transient val index: Int
) : Parcelable {
    override fun describeContents() = 0
}
