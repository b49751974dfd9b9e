/*
 * Hosts the HTML and JavaScript player controls inside a WebView and carries messages both ways.
 * loadControl fills a URL template from the token, config and volume and then loads it. Player
 * state goes out through notifyPlayerEvent, which queues events until the page reports READY
 * through the bridge. Commands from the page arrive in onControlEvent, are posted to the UI
 * thread, parsed, and handed to the PlayerControlListener. A main-frame load error resets both
 * load flags and reports to errorListener.
 */
package com.ixrilio.android.player.internal.control

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.ixrilio.android.player.control.PlayerControlConfig
import com.ixrilio.android.player.exception.BuiltInControlException
import com.ixrilio.android.player.internal.analytics.AnalyticsService
import com.ixrilio.android.player.internal.control.PlaybackEvents.Control
import com.ixrilio.android.player.internal.control.PlaybackEvents.PlayerEvent
import com.ixrilio.android.player.internal.network.gson.GsonHelper
import com.ixrilio.android.player.internal.utils.Logger
import java.net.URLEncoder

/**
 * A player control view with html & javascript controls
 */
internal class PlayerControlView(context: Context, private val errorListener: ErrorListener) :
    WebView(context), JsBridge.ControlListener {

    /**
     * Control events that arrive while this is null, before setListener or after removeListener,
     * are dropped by the ?. calls.
     */
    private var listener: PlayerControlListener? = null
    /**
     * Set by onPageStarted and cleared again by READY or a main-frame error.
     */
    var isLoading = false
    /**
     * Becomes true only on the page's READY event, not when the page finishes loading, and decides
     * whether notifyPlayerEvent sends or queues.
     */
    var isLoaded = false

    /**
     * Holds player events from before READY; onControlEvent drains it when READY arrives.
     */
    private val playerEventQueue = EventQueue()

    /**
     * Each call is made from a block posted to the view's thread, with its argument already
     * parsed.
     */
    interface PlayerControlListener {
        fun play()
        fun onPause()
        fun seek(posSec: Double)
        fun setPlaybackRate(rate: Float)
        fun onVolumeChange(volume: Float)
        fun setMuted(muted: Boolean)
        fun setFullscreen(fullscreen: Boolean)
        fun reload()
        fun setQuality(level: Int)
        fun setSubtitle(id: String)
        fun setAudio(id: Int)
    }

    interface ErrorListener {
        fun onPlayerControlError(error: BuiltInControlException)
    }

    init {
        setBackgroundColor(Color.TRANSPARENT)
        setLayerType(LAYER_TYPE_HARDWARE, null)
        isVerticalScrollBarEnabled = false
        setOverScrollMode(OVER_SCROLL_NEVER)
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // This is a static WebView setting, so it applies to every WebView in the process, not
        // just this one.
        WebView.setWebContentsDebuggingEnabled(false)
        webChromeClient = ConsoleLogChromeClient()
        webViewClient = object : WebViewClient() {
            // A reload starts a new page, so the flags are reset and events are queued again until
            // that page sends READY.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                isLoaded = false
                isLoading = true
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                super.onReceivedError(view, request, error)
                // Only this overload reports to errorListener, and only for the page itself: a
                // failed image, script or font leaves the loaded page working. HTTP errors are only
                // logged and sent to analytics, and the deprecated overload does nothing extra.
                if (request.isForMainFrame) handleError(error.description.toString())
            }

            // HTTP errors leave isLoading and isLoaded unchanged and never reach errorListener.
            override fun onReceivedHttpError(
                view: WebView,
                request: WebResourceRequest,
                errorResponse: WebResourceResponse
            ) {
                super.onReceivedHttpError(view, request, errorResponse)
                Logger.log(TAG, "Error: ${errorResponse.statusCode} ${request.url}")
                AnalyticsService.reportError(
                    BuiltInControlException(
                        "Http error ${errorResponse.statusCode} while loading url \"${request.url}\""
                    )
                )
            }

            @Suppress("deprecation")
            override fun onReceivedError(
                view: WebView?,
                errorCode: Int,
                description: String,
                failingUrl: String
            ) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                // Handled by onReceivedError(view, request, error) version above
            }
        }
        // The page and the JsBridge both depend on JavaScript being enabled.
        settings.javaScriptEnabled = true
        settings.allowContentAccess = true
        settings.allowFileAccess = true
        settings.domStorageEnabled = true
        settings.allowFileAccessFromFileURLs = false
        settings.mediaPlaybackRequiresUserGesture = false
        // The true argument also clears disk files, so the control page is fetched anew.
        this.clearCache(true)
        // The page calls onControlEvent on an object under this name, and the bridge forwards
        // every recognized command back to this view.
        addJavascriptInterface(JsBridge(this), CONTROL_JS_API)
    }

    /**
     * Load control with options parameters.
     *
     * @param accessToken access token inserted into the control URL.
     * @param config optional control configuration, sent as query parameters
     * @param volume the initial volume
     */
    fun loadControl(
        accessToken: String,
        config: PlayerControlConfig?,
        volume: Float
    ) {
        val controlUrl = getControlUrl(accessToken, config, volume)
        Logger.log(TAG, "Control URL: $controlUrl")
        loadUrl(controlUrl)
    }

    /**
     * Notify the control about player events.
     */
    fun notifyPlayerEvent(event: PlayerEvent) {
        Logger.log(
            TAG,
            "PlayerEvent: ${event.kind} arg1: ${event.firstArg} arg2: ${event.secondArg}"
        )
        // Before READY the page may not have defined onPlayerEvent yet, so the event waits in the
        // queue.
        if (isLoaded) {
            sendPlayerEvent(event)
        } else {
            addPlayerEventToQueue(event)
        }
    }

    fun setListener(listener: PlayerControlListener) {
        this.listener = listener
    }

    /**
     * Remove reference to the listener
     */
    fun removeListener() {
        listener = null
    }

    /**
     * Implementation of javascript bridge ControlListener
     */
    override fun onControlEvent(event: Control) {
        Logger.log(TAG, "ControlEvent: ${event.eventType} value: ${event.argText}")
        // JavascriptInterface methods run on a WebView background thread, and posting moves the
        // handling onto the view's UI thread.
        post {
            when (event.eventType) {
                Control.ControlType.READY -> {
                    // The flags are set before the drain, so events notified after this point go
                    // straight to the page.
                    isLoaded = true
                    isLoading = false
                    while (!playerEventQueue.isEmpty()) {
                        sendPlayerEvent(playerEventQueue.poll())
                    }
                }

                Control.ControlType.PLAY -> listener?.play()
                Control.ControlType.SEEK -> {
                    // A missing or non-numeric argument is ignored, while "12.5" calls seek(12.5).
                    event.argText?.toDoubleOrNull()?.let {
                        listener?.seek(it)
                    }
                }

                Control.ControlType.PAUSE -> listener?.onPause()
                Control.ControlType.RELOAD -> listener?.reload()
                Control.ControlType.PLAYBACK_RATE -> {
                    event.argText?.toFloatOrNull()?.let {
                        listener?.setPlaybackRate(it)
                    }
                }

                Control.ControlType.MUTE -> {
                    // toBoolean gives true only for "true" in any case; any other text, such as
                    // "1", gives false.
                    event.argText?.let {
                        listener?.setMuted(it.toBoolean())
                    }
                }

                Control.ControlType.VOLUME -> {
                    event.argText?.let {
                        // Uses toFloat, not toFloatOrNull as SEEK does, so the argument is
                        // expected to be numeric.
                        listener?.onVolumeChange(it.toFloat())
                    }
                }

                Control.ControlType.FULLSCREEN -> {
                    event.argText?.let {
                        listener?.setFullscreen(it.toBoolean())
                    }
                }

                Control.ControlType.SET_QUALITY -> {
                    event.argText?.let {
                        // The level is parsed with toInt, so the page is expected to send a whole
                        // number.
                        listener?.setQuality(it.toInt())
                    }
                }

                Control.ControlType.SET_AUDIO -> {
                    event.argText?.let {
                        listener?.setAudio(it.toInt())
                    }
                }

                Control.ControlType.SET_SUBTITLE -> {
                    event.argText?.let {
                        listener?.setSubtitle(it)
                    }
                }
            }
        }
    }

    /**
     * Sends the page's console output to Logger with its source and line.
     */
    internal class ConsoleLogChromeClient : WebChromeClient() {
        override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
            consoleMessage?.apply {
                Logger.log(
                    TAG,
                    "${message()} -- From line ${lineNumber()} of ${sourceId()}"
                )
            }
            // Returning true marks the message as handled, so the WebView does not log it a second
            // time.
            return true
        }
    }

    /**
     * Push the event to the event queue
     */
    private fun addPlayerEventToQueue(event: PlayerEvent) {
        Logger.log(TAG, "Add event to queue: ${event.kind} value: ${event.firstArg}")
        playerEventQueue.push(event)
    }

    /**
     * Invoke Javascript function
     */
    private fun callJSFunction(
        function: String,
        arg1: String,
        arg2: String?,
        arg3: String?
    ) {
        // For example, PlayerEvent(PROGRESS, "12.5", "60") becomes onPlayerEvent("progress",
        // "12.5", "60"); and the null callback discards the result.
        val command = "$function(\"${arg1}\", \"${arg2.escapeJsonString()}\", \"${arg3.escapeJsonString()}\");"
        Logger.log(TAG, "command: $command")
        evaluateJavascript(command, null)
    }

    /**
     * Help function for escaping special chars
     */
    private fun String?.escapeJsonString(): String? =
        this?.replace("\\", "\\\\")?.replace("\"", "\\\"")?.replace("\n", "\\n")?.replace("\r", "\\r")

    /**
     * Parse url and calculate values for macros
     */
    private fun getControlUrl(
        accessToken: String,
        config: PlayerControlConfig?,
        volume: Float
    ): String {
        // A config entry for controls_url replaces the built-in template and must hold a String
        // for the cast to work; if it has no placeholders, replaceMacros leaves it unchanged.
        val baseUrl = if (config?.contains("controls_url") == true) {
            config["controls_url"] as String
        } else {
            CONTROL_URL
        }
        // A null config becomes a new PlayerControlConfig, so encodeConfig always has an object to
        // read.
        return replaceMacros(baseUrl, accessToken, config ?: PlayerControlConfig(), volume)
    }

    private fun handleError(message: String) {
        Logger.log(TAG, "Error: $message")
        isLoading = false
        // With isLoaded false, later player events are queued until a page sends READY again.
        isLoaded = false
        // notify the player via listener
        errorListener.onPlayerControlError(BuiltInControlException(message))
    }

    private fun replaceMacros(
        url: String,
        accessToken: String,
        config: PlayerControlConfig,
        volume: Float
    ): String {
        // Each call replaces every occurrence. The token is inserted without URL encoding, and
        // volume 0.5f becomes "0.5".
        return url
            .replace(PLACEHOLDER_TOKEN, accessToken)
            .replace(PLACEHOLDER_CONFIG, encodeConfig(config))
            .replace(PLACEHOLDER_VOLUME, "$volume")
    }

    private fun sendPlayerEvent(event: PlayerEvent) {
        Logger.log(TAG, "Send event: ${event.kind} value: ${event.firstArg}")
        callJSFunction(
            JS_FUNC_PLAYER_EVENT,
            event.kind.value,
            event.firstArg,
            event.secondArg
        )
    }

    /**
     * URL encode config map and return it as a query string format,
     * leaving out the "controls_url" key.
     */
    private fun encodeConfig(config: PlayerControlConfig): String {
        // Each value is turned into JSON by GsonHelper, URL-encoded as UTF-8 and joined with "&".
        // A JSON value of [1,2] becomes key=%5B1%2C2%5D, and a null map gives "".
        return config.getAll()
            ?.filterKeys {
                it != "controls_url"
            }
            ?.map {
                "${it.key}=${
                    URLEncoder.encode(
                        GsonHelper.toJson(it.value),
                        "UTF-8"
                    )
                }"
            }
            ?.joinToString("&")
            ?: ""
    }

    private companion object {
        const val CONTROL_JS_API = "Controls_JS_API"
        const val PLACEHOLDER_TOKEN = "[TOKEN]"
        const val PLACEHOLDER_CONFIG = "[CONFIG]"
        const val PLACEHOLDER_VOLUME = "[VOLUME]"

        private const val JS_FUNC_PLAYER_EVENT = "onPlayerEvent"
        /**
         * The control release in the URL is chosen by the device API level: one for Android Q and
         * above, another below it.
         */
        private val CONTROL_VERSION =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) "v1.10.0" else "1.3"
        private val CONTROL_BASE_URL =
            "https://wvc.ixrilio.com/releases/ixrilio-webview-controls/$CONTROL_VERSION/index.html"
        /**
         * With an empty config, the [CONFIG] slot leaves two "&" in a row between the token and
         * volume parameters.
         */
        private val CONTROL_URL = "$CONTROL_BASE_URL?token=$PLACEHOLDER_TOKEN&$PLACEHOLDER_CONFIG&volume=$PLACEHOLDER_VOLUME"
    }
}

/**
 * A private top-level constant, shared by the view, its WebViewClient and the nested
 * ConsoleLogChromeClient.
 */
private const val TAG = "PlayerControlView"
