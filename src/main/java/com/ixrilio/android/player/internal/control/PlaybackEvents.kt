/*
 * Defines the two message types exchanged with the web controls: PlayerEvent carries player state
 * out to the page, and Control carries user commands back. Each enum pairs a Kotlin constant with
 * the exact string used on the JavaScript side. The public getters only expose the private
 * constructor fields.
 */
package com.ixrilio.android.player.internal.control

internal object PlaybackEvents {

    /**
     * The optional arguments default to null and are read through firstArg and secondArg.
     */
    data class PlayerEvent(
        private val type: PlayerEventType,
        private val arg1: String? = null,
        private val arg2: String? = null
    ) {

        val kind: PlayerEventType
            get() {
                return type
            }

        val firstArg: String?
            get() {
                return arg1
            }

        val secondArg: String?
            get() {
                return arg2
            }

        enum class PlayerEventType(val value: String) {
            IDLE("idle"),
            LOADING("loading"),
            PREPARED("prepared"),
            BUFFERING("buffering"),
            PLAYING("playing"),
            PAUSED("paused"),
            COMPLETED("completed"),
            ERROR("error"),
            DURATION("duration"),
            PROGRESS("progress"),
            IS_LIVE("isLive"),
            FULLSCREEN("fullscreen"),
            MUTED("muted"),
            VOLUME("volume"),
            PLAYBACK_RATE("playbackRate"),
            QUALITIES("qualities"),
            SET_QUALITY("setQuality"),
            AUDIO_TRACKS("audioTracks"),
            SET_AUDIO("setAudio"),
            SUBTITLE_TRACKS("subtitleTracks"),
            SET_SUBTITLE("setSubtitle"),
            OVP_METADATA("ovpMetadata");
        }

        companion object {
            const val NO_VALUE = -1
        }
    }

    data class Control(private val type: ControlType, private val arg: String? = null) {

        /**
         * An incoming command is kept only if its string matches one of these values, so
         * "currentTime" maps to SEEK.
         */
        enum class ControlType(val value: String) {
            READY("ready"),
            RELOAD("reload"),
            PLAY("play"),
            PAUSE("pause"),
            SEEK("currentTime"),
            PLAYBACK_RATE("playbackRate"),
            FULLSCREEN("fullscreen"),
            MUTE("mute"),
            VOLUME("volume"),
            SET_QUALITY("setQuality"),
            SET_AUDIO("setAudio"),
            SET_SUBTITLE("setSubtitle");

            companion object Lookup {
                /**
                 * Scans every constant and compares with exact case, so "Play" or an unknown name
                 * returns null; JsBridge then drops the call.
                 */
                fun fromValue(value: String): ControlType? {
                    return values().firstOrNull { it.value.equals(value, ignoreCase = false) }
                }
            }
        }

        /**
         * Equality and hashing of this data class still use the private type and arg fields.
         */
        val eventType: ControlType
            get() {
                return type
            }

        val argText: String?
            get() {
                return arg
            }
    }

}
