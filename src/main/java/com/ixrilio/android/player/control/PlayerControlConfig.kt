package com.ixrilio.android.player.control

/**
 * A configuration object for the player controls.
 */
class PlayerControlConfig(config: HashMap<String, Any> = hashMapOf()) {

    /**
     * The map passed in is kept as is, and set() and getAll() work on that same map, so outside
     * changes to it show up here.
     */
    private val settings: HashMap<String, Any> = config

    /**
     * Builds an instance of [PlayerControlConfig].
     */
    class Builder {
        private val settings = hashMapOf<String, Any>()

        /**
         * Builds an instance of [PlayerControlConfig] with the current options.
         */
        fun build(): PlayerControlConfig {
            // The map is handed over without copying, so later calls on this Builder also change
            // the built config.
            return PlayerControlConfig(this.settings)
        }

        /**
         * Set whether fullscreen control is visible.
         *
         * @param visible True if fullscreen control should be visible; false otherwise.
         */
        fun setFullscreenControl(visible: Boolean): Builder {
            // The flag means "no fullscreen", so visibility is stored inverted. The volume, mute
            // and controls setters work the same way.
            this.setUiFlag(UI_FLAG_NO_FULLSCREEN, !visible)
            return this
        }

        /**
         * Set the url of the controls bundle.
         *
         * @param url The controls url.
         */
        fun setControlUrl(url: String): Builder {
            settings[KEY_CONTROLS_URL] = url
            return this
        }

        /**
         * Set whether controls are visible.
         *
         * @param visible True if controls should be visible; false otherwise.
         */
        fun setControlsVisible(visible: Boolean): Builder {
            this.setUiFlag(UI_FLAG_NO_CONTROLS, !visible)
            return this
        }

        /**
         * Set whether mute control is visible.
         *
         * @param visible True if mute control should be visible; false otherwise.
         */
        fun setMuteControl(visible: Boolean): Builder {
            this.setUiFlag(UI_FLAG_NO_MUTE, !visible)
            return this
        }

        /**
         * Set whether to use the drag handle.
         *
         * @param use True if the drag handle should be used; false otherwise.
         */
        fun setUseDragHandle(use: Boolean): Builder {
            this.setUiFlag(UI_FLAG_USE_DRAG_HANDLE, use)
            return this
        }

        /**
         * Set whether to use the play 2 controls.
         *
         * @param use True if the play 2 controls should be used; false otherwise.
         */
        fun setUsePlay2(use: Boolean): Builder {
            this.setUiFlag(UI_FLAG_USE_PLAY_2, use)
            return this
        }

        /**
         * Set whether to use the play 3 controls.
         *
         * @param use True if the play 3 controls should be used; false otherwise.
         */
        fun setUsePlay3(use: Boolean): Builder {
            this.setUiFlag(UI_FLAG_USE_PLAY_3, use)
            return this
        }

        /**
         * Set whether the thinner control bar should be used.
         *
         * @param use True if the thinner control bar should be enabled; false otherwise.
         */
        fun setUseThinControlBar(use: Boolean): Builder {
            this.setUiFlag(UI_FLAG_USE_THIN_CONTROL_BAR, use)
            return this
        }

        /**
         * Set whether volume control is visible.
         *
         * @param visible True if volume control should be visible; false otherwise.
         */
        fun setVolumeControl(visible: Boolean): Builder {
            this.setUiFlag(UI_FLAG_NO_VOLUME_CONTROL, !visible)
            return this
        }

        /**
         * Enable the given plugins.
         *
         * @param plugins An array of plugins.
         */
        fun enablePlugins(vararg plugins: String): Builder {
            settings[KEY_PLUGINS] = plugins
            return this
        }

        /**
         * A custom key can overwrite KEY_UI with a value that is not an Int. Any later UI setter
         * on this Builder would then fail its cast.
         */
        fun setCustom(key: String, value: Any): Builder {
            settings[key] = value
            return this
        }

        // Sets the given UI flag when on is true, clears it otherwise.
        private fun setUiFlag(flag: Int, on: Boolean) {
            // When no UI flags have been set yet, the flags start from UI_FLAG_DEFAULT (0x0006),
            // so volume and mute controls are hidden until explicitly made visible. Example:
            // setMuteControl(true) gives 0x0006 and 0x0004.inv() = 0x0002.
            var flags = (settings[KEY_UI] ?: UI_FLAG_DEFAULT) as Int
            flags = when (on) {
                true -> flags or flag
                false -> flags and flag.inv()
            }
            // The flags are stored as a boxed Int under KEY_UI, which is the type the cast above
            // expects.
            settings[KEY_UI] = flags
        }
    }

    companion object {

        const val KEY_CONTROLS_URL = "controls_url"
        const val KEY_PLUGINS = "plugins"
        const val KEY_UI = "ui"

        // UI flags.
        const val UI_FLAG_DEFAULT = 0x0006
        const val UI_FLAG_NO_FULLSCREEN = 0x0001
        const val UI_FLAG_NO_VOLUME_CONTROL = 0x0002
        const val UI_FLAG_NO_MUTE = 0x0004
        const val UI_FLAG_USE_DRAG_HANDLE = 0x0010
        const val UI_FLAG_USE_PLAY_2 = 0x0020
        const val UI_FLAG_USE_PLAY_3 = 0x0040
        const val UI_FLAG_USE_THIN_CONTROL_BAR = 0x0008
        const val UI_FLAG_NO_CONTROLS = 0x0400
    }

    /**
     * Checks if a setting is contained in the config.
     *
     * @param key The setting key.
     */
    operator fun contains(key: String): Boolean {
        return settings.contains(key)
    }

    /**
     * Returns the value of a setting.
     *
     * @param key The setting key.
     * @return The setting's value or [null].
     */
    operator fun get(key: String): Any? {
        return settings[key]
    }

    /**
     * Set the value of a setting.
     *
     * @param key   The setting key.
     * @param value The setting's new value.
     */
    operator fun set(key: String, value: Any) {
        settings[key] = value
    }

    /**
     * Returns all settings as a map.
     *
     * @return The settings.
     */
    fun getAll(): Map<String, Any> {
        // This returns the live map rather than a snapshot, so later set() calls are visible
        // through it.
        return settings
    }
}
