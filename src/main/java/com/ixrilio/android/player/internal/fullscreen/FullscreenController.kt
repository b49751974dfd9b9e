package com.ixrilio.android.player.internal.fullscreen

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import androidx.appcompat.app.AppCompatActivity
import com.ixrilio.android.player.IxrilioView
import com.ixrilio.android.player.fullscreen.FullscreenManager
import com.ixrilio.android.player.internal.analytics.AnalyticsService
import com.ixrilio.android.player.internal.analytics.model.PlayerEventType

/**
 * Controller used to show player in fullscreen (implemented via dialog) and then restore it
 * to its original display within view hierarchy.
 */
internal class FullscreenController(
    private val playerView: IxrilioView,
    val currentActivity: Activity
) : FullscreenManager {

    /**
     * Property initializers run in declaration order before init, so the original system UI flags
     * and action bar state are captured at construction, before fullscreen can change them.
     */
    private val originalWindowProperties: WindowProperties = createWindowProperties()
    /**
     * The player view must already have a ViewGroup parent when this controller is built;
     * otherwise the cast in createPlayerViewProperties throws.
     */
    private val playerViewProperties: PlayerViewProperties = createPlayerViewProperties()
    private val dialog: Dialog
    private var isFullscreen = false
    // System bar behavior to restore when leaving fullscreen
    private var savedBarBehavior = 0

    /**
     * Back in the dialog goes through the player's setFullscreen instead of dismissing
     * directly, so the view is reparented and system UI restored by the normal exit path.
     */
    init {
        dialog =
            object : Dialog(currentActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
                override fun onBackPressed() {
                    playerView.ixrilio.setFullscreen(false)
                }
            }
        // Key events reaching the dialog are forwarded to the player view's own key listener,
        // since the view now lives in the dialog's window.
        dialog.setOnKeyListener { di: DialogInterface, keyCode: Int, event: KeyEvent ->
            onDialogKey(
                di,
                keyCode,
                event
            )
        }
    }

    /**
     * Store info of player view properties so that properties can be restored when returning from
     * fullscreen.
     */
    private fun createPlayerViewProperties(): PlayerViewProperties {
        // Parent, index and layout params are recorded once, so exit puts the view back in the
        // same slot with the same params even if siblings were added around it.
        val parent = playerView.parent as ViewGroup
        val indexInParent = parent.indexOfChild(playerView)
        val params = playerView.layoutParams
        return PlayerViewProperties(parent, indexInParent, params)
    }

    /**
     * Store window flags so that they can be restored when exiting from fullscreen.
     */
    private fun createWindowProperties(): WindowProperties {
        val windowFlags = WindowProperties()
        windowFlags.systemUiVisibility = playerView.systemUiVisibility
        windowFlags.isActionBarShowing = ActionBarHelper.isActionBarShowing(playerView.context)
        windowFlags.isSupportActionBarShowing = ActionBarHelper.isSupportActionBarShowing(playerView.context)
        return windowFlags
    }

    /**
     * Show player view in full screen.
     */
    private fun showInFullscreenDialog() {
        // Detach PlayerView from its current parent
        playerViewProperties.parent.removeView(playerView)

        // Show dialog
        dialog.addContentView(
            playerView,
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        // The view is added to the dialog before show, so its window insets controller used by
        // hideSystemUi refers to the dialog window.
        dialog.show()
    }

    /**
     * Restore player from Fullscreen back into original view.
     */
    private fun restoreFromDialog() {
        // Detach PlayerView from Dialog
        (playerView.parent as ViewGroup).removeView(playerView)

        // Add PlayerView back to it's original parent
        playerViewProperties.parent.addView(
            playerView,
            playerViewProperties.indexInParent,
            playerViewProperties.layoutParams
        )
        // The view is returned to its original parent before the dialog is dismissed, so it is
        // never left detached while the dialog goes away.
        dialog.dismiss()
    }

    private fun hideSystemUi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val wic: WindowInsetsController? = playerView.windowInsetsController
            if (wic != null) {
                // The bar behavior is saved here on each entry and put back on exit; the pre-R
                // path restores instead from the flags captured at construction.
                savedBarBehavior = wic.systemBarsBehavior
                wic.hide(WindowInsets.Type.navigationBars() or WindowInsets.Type.statusBars())
                // Swiping shows the bars only temporarily, so the player stays in fullscreen.
                wic.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            playerView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        }
        ActionBarHelper.hideActionBars(playerView.context)
    }

    private fun restoreSystemUi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val wic: WindowInsetsController? = playerView.windowInsetsController
            if (wic != null) {
                wic.systemBarsBehavior = savedBarBehavior
                wic.show(WindowInsets.Type.navigationBars() or WindowInsets.Type.statusBars())
            }
        } else {
            // On older platforms restoring means writing back the systemUiVisibility read when
            // this controller was created.
            playerView.systemUiVisibility = originalWindowProperties.systemUiVisibility
        }
        // Only bars that were showing at construction are shown again, so a bar the host had
        // hidden stays hidden.
        ActionBarHelper.showActionBars(playerView.context, originalWindowProperties)
    }

    override fun exitFullscreen() {
        if (isFullscreen) {
            // restoreSystemUi runs after the view has moved back, so it acts on the activity
            // window rather than the dismissed dialog.
            restoreFromDialog()
            restoreSystemUi()
            isFullscreen = false
            AnalyticsService.trackEvent(PlayerEventType.FULLSCREEN_EXIT)
        }
    }

    override fun enterFullscreen() {
        if (!isFullscreen) {
            // The flag is set first so a second enter call made while entering does nothing.
            isFullscreen = true
            showInFullscreenDialog()
            hideSystemUi()
            AnalyticsService.trackEvent(PlayerEventType.FULLSCREEN_ENTER)
        }
    }

    private fun onDialogKey(di: DialogInterface, keyCode: Int, event: KeyEvent): Boolean {
        playerView.onKeyListener?.onKey(playerView, keyCode, event)
        // Returning false leaves the event unconsumed, so the dialog still handles it, including
        // Back.
        return false
    }

    private data class WindowProperties(
        var systemUiVisibility: Int = 0,
        var isActionBarShowing: Boolean = false,
        var isSupportActionBarShowing: Boolean = false
    )

    private data class PlayerViewProperties(
        val parent: ViewGroup,
        val indexInParent: Int,
        val layoutParams: ViewGroup.LayoutParams
    )

    private object ActionBarHelper {
        // Action bars
        fun showActionBars(context: Context, windowProperties: WindowProperties) {
            // Action bar
            if (context is Activity && windowProperties.isActionBarShowing) {
                context.actionBar?.show()
            }

            // Support action bar
            if (context is AppCompatActivity && windowProperties.isSupportActionBarShowing) {
                context.supportActionBar?.show()
            }
        }

        /**
         * @return true if the ActionBar is showing
         */
        fun isActionBarShowing(context: Context): Boolean {
            if (context is Activity) {
                return context.actionBar?.isShowing ?: false
            }
            return false
        }

        /**
         * @return true if the supportActionBar is showing
         */
        fun isSupportActionBarShowing(context: Context): Boolean {
            if (context is AppCompatActivity) {
                return context.supportActionBar?.isShowing ?: false
            }
            return false
        }

        /**
         * Hide action bars.
         */
        fun hideActionBars(context: Context) {
            if (context is Activity) {
                context.actionBar?.hide()
            }
            if (context is AppCompatActivity) {
                context.supportActionBar?.hide()
            }
        }
    }
}
