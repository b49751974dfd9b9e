/*
 * Names ad positions, each with a display string and an offset. fromString maps a display string
 * back to a constant, ignoring case, and falls back to UNKNOWN.
 */
package com.ixrilio.android.player.media.ad

enum class AdType(
        private val displayName: String,
        private var offset: Double) {

    PRE_ROLL("preroll", 0.0),
    // Placeholder until setMidRollOffset supplies the real offset
    MID_ROLL("midroll", -1.0),
    POST_ROLL("postroll", -1.0),
    UNKNOWN("unknown", Double.MAX_VALUE);

    /**
     * Enum constants are single shared instances, so this offset is seen by every MID_ROLL
     * reference in the process. Calls on any other constant change nothing.
     */
    internal fun setMidRollOffset(dynamicOffset: Double) {
        if (this == MID_ROLL) {
            offset = dynamicOffset
        }
    }

    override fun toString() = displayName

    companion object {

        fun fromString(displayName: String): AdType {
            return AdType.entries.firstOrNull { it.displayName.equals(displayName, true) }
                    ?: UNKNOWN
        }
    }
}
