/*
 * Describes an ad break as a list of ad tags placed either by a pre or post roll or at an offset.
 * Each public constructor sets exactly one of roll and offset and leaves the other null.
 */
package com.ixrilio.android.player.media.ad

class AdBreak private constructor(
        val adTags: ArrayList<String>,
        val roll: Roll?,
        val offset: Long?) {

    enum class Roll {
        PRE, POST,
    }

    constructor(adTag: String, roll: Roll) : this(arrayListOf(adTag), roll, null)

    constructor(adTags: ArrayList<String>, offset: Long) : this(adTags, null, offset)
}
