/*
 * Controls the system bars around the video player and reports the navigation bar height to
 * JavaScript. Both bridge methods resolve at once when no activity is attached. Otherwise they do
 * their window work on the activity's UI thread and resolve the promise from there. Immersive mode
 * is applied twice: through `WindowInsetsControllerCompat` and through the older
 * `systemUiVisibility` flags.
 */
package com.melronor.android.modules

import android.app.Activity
import android.view.View
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class MelroNorSystemUiModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = NAME

  @ReactMethod
  fun setPlayerImmersive(enabled: Boolean, promise: Promise) {
    val activity = reactContext.currentActivity
    // With no foreground activity, the promise resolves with false instead of rejecting, so
    // callers can check the boolean.
    if (activity == null) {
      promise.resolve(false)
      return
    }

    activity.runOnUiThread {
      try {
        applyPlayerImmersive(activity, enabled)
        promise.resolve(true)
      } catch (error: Exception) {
        promise.reject("MELRONOR_SYSTEM_UI_ERROR", error.message ?: "Failed to update player system UI", error)
      }
    }
  }

  @ReactMethod
  fun getBottomNavigationInset(promise: Promise) {
    val activity = reactContext.currentActivity
    if (activity == null) {
      promise.resolve(0.0)
      return
    }

    activity.runOnUiThread {
      try {
        val rootView = activity.window.decorView
        val androidInsets = rootView.rootWindowInsets
        // A decor view that is not attached yet has no insets, and that case is reported as 0.
        if (androidInsets == null) {
          promise.resolve(0.0)
          return@runOnUiThread
        }

        val compatibleInsets = WindowInsetsCompat.toWindowInsetsCompat(androidInsets, rootView)
        // The value ignores visibility, so it gives the navigation bar's size even while the bar
        // is hidden in immersive mode.
        val nonOverlayingBottomInset = compatibleInsets
          .getInsetsIgnoringVisibility(WindowInsetsCompat.Type.navigationBars())
          .bottom
        val density = rootView.resources.displayMetrics.density

        // Converts pixels to density-independent units, for example 126 px at density 3.0 gives
        // 42.0.
        promise.resolve(nonOverlayingBottomInset.toDouble() / density)
      } catch (_: Exception) {
        // Report no inset when the insets cannot be read.
        promise.resolve(0.0)
      }
    }
  }

  private fun applyPlayerImmersive(activity: Activity, enabled: Boolean) {
    val window = activity.window
    val rootView = window.decorView
    // Lets the content draw behind the system bars in both modes, so showing or hiding the bars
    // does not resize the layout.
    WindowCompat.setDecorFitsSystemWindows(window, false)
    val controller = WindowInsetsControllerCompat(window, rootView)

    if (enabled) {
      // While hidden, the bars can be shown briefly by a swipe from the edge and then hide again
      // by themselves.
      controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
      controller.hide(WindowInsetsCompat.Type.systemBars())
      rootView.systemUiVisibility = IMMERSIVE_FLAGS
      return
    }

    controller.show(WindowInsetsCompat.Type.systemBars())
    // When the bars are shown again, the layout flags are kept but the hide flags are dropped, so
    // the content stays laid out behind the now-visible bars.
    rootView.systemUiVisibility =
      View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    WindowCompat.setDecorFitsSystemWindows(window, false)
  }

  companion object {
    const val NAME = "MelroNorSystemUi"

    /**
     * The flags lay the content out under the bars, hide both the navigation and status bars, and
     * use sticky immersive behaviour.
     */
    @Suppress("DEPRECATION")
    private const val IMMERSIVE_FLAGS =
      View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
        View.SYSTEM_UI_FLAG_FULLSCREEN or
        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
  }
}
