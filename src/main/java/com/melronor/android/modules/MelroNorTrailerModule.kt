/*
 * Exposes trailer playback to the JS layer. getMode picks a route, open launches TrailerActivity
 * for a result, and openYouTube hands a key to an outside app. open keeps its Promise in pending,
 * and onActivityResult resolves it with the refused keys, matched by request code. The shared
 * pending field means only one trailer request can be awaited at a time.
 */
package com.melronor.android.modules

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.WebView
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray

/**
 * Bridges [TrailerActivity] to JS.
 */
class MelroNorTrailerModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext),
    ActivityEventListener {

  /**
   * Set by open, then resolved and cleared by onActivityResult, or resolved empty when a newer
   * open replaces it.
   */
  private var pending: Promise? = null

  companion object {
    const val NAME = "MelroNorTrailer"
    private const val REQUEST = 7214
  }

  init {
    // Registering the listener is what routes TrailerActivity's result into onActivityResult;
    // without it pending would never resolve.
    reactContext.addActivityEventListener(this)
  }

  override fun getName() = NAME

  /** Picks how a trailer can play: "player" when a WebView is present and
      not below the cutoffs in [TrailerWebViewFloor], "none" when it is too
      old. Without a WebView the chain falls to the YouTube app
      ("youtube") if one resolves, else "none". */
  @ReactMethod
  fun getMode(promise: Promise) {
    // runCatching turns any exception from the feature or package query into false, so getMode
    // still resolves.
    val hasWebView = runCatching {
      reactContext.packageManager.hasSystemFeature(
        PackageManager.FEATURE_WEBVIEW) &&
        WebView.getCurrentWebViewPackage() != null
    }.getOrDefault(false)

    // The WebView branch is tried first, so a device with an outdated WebView gets "none" even if
    // the YouTube app is installed.
    val mode = when {
      hasWebView ->
        if (TrailerWebViewFloor.isTooOld(
            runCatching { WebView.getCurrentWebViewPackage()?.versionName }
              .getOrNull()
          )) "none" else "player"
      // Only checks whether any activity handles a vnd.youtube: view intent; nothing is launched
      // here.
      youTubeIntent("x").resolveActivity(
        reactContext.packageManager) != null -> "youtube"
      else -> "none"
    }
    promise.resolve(mode)
  }

  /** Opens [key] with its fallbacks behind it in the player. The Promise
      resolves with the **refused** fallback keys. Only one request is
      pending at a time: a new call resolves the earlier Promise empty. */
  @ReactMethod
  fun open(keys: ReadableArray, key: String, promise: Promise) {
    val activity = reactContext.currentActivity
    // With no foreground activity this resolves an empty array at once and leaves any earlier
    // pending Promise untouched.
    if (activity == null) {
      promise.resolve(Arguments.createArray())
      return
    }
    pending?.resolve(Arguments.createArray())
    pending = promise

    val list = ArrayList<String>()
    // Null entries are skipped and order is kept, so ["a", null, "b"] becomes ["a", "b"].
    for (i in 0 until keys.size()) keys.getString(i)?.let(list::add)

    val intent = Intent(activity, TrailerActivity::class.java)
      .putExtra("keys", list.toTypedArray())
      .putExtra("key", key)
    activity.startActivityForResult(intent, REQUEST)
  }

  @ReactMethod
  fun openYouTube(key: String, promise: Promise) {
    val activity = reactContext.currentActivity
    // Gives false when there is no activity, and also when startActivity throws, for example when
    // no app handles the intent.
    val launched = activity != null && runCatching {
      activity.startActivity(youTubeIntent(key))
    }.isSuccess
    promise.resolve(launched)
  }

  override fun onActivityResult(
    activity: Activity, requestCode: Int, resultCode: Int, data: Intent?
  ) {
    // Results of other activities launched with different request codes are ignored here.
    if (requestCode != REQUEST) return
    // The player returns the refused keys as a String[] extra.
    val refused = Arguments.createArray()
    // A missing Intent or missing extra yields an empty array, so the Promise still resolves.
    data?.getStringArrayExtra("refused")?.forEach { refused.pushString(it) }
    pending?.resolve(refused)
    pending = null
  }

  /**
   * Required by ActivityEventListener; new intents are not used.
   */
  override fun onNewIntent(intent: Intent) {}

  private fun youTubeIntent(key: String): Intent =
    Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:$key"))
}
