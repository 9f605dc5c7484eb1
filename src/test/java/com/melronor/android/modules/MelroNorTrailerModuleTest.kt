/*
 * Checks MelroNorTrailerModule and its TrailerActivity. The activity loads an HTML player for one
 * video key in a WebView. Page titles of the form fv:error:<code>:<n> move it to the next key, and
 * on back it returns the keys that errored with certain codes, which the module resolves to JS.
 * getMode picks between none, youtube and player from the YouTube resolver and the WebView
 * package's version, and openYouTube starts a vnd.youtube view.
 */
package com.melronor.android.modules

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebView
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.ReadableArray
import com.melronor.android.testhost.RecordingPromise
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class MelroNorTrailerModuleTest {
  private val host = ModulesHost()
  private val trailer: MelroNorTrailerModule = host.module("MelroNorTrailer")

  @Test fun trailerActivityReturnsTheRefusedKeys() {
    val replaced = RecordingPromise()
    // A second open replaces this pending request, which resolves with an empty array.
    trailer.open(JavaOnlyArray.of("aaaaaa1"), "aaaaaa1", replaced)
    val promise = RecordingPromise()
    trailer.open(JavaOnlyArray.of("aaaaaa1", "bbbbbb2", "cccccc3"), "bbbbbb2", promise)
    assertEquals(0, (replaced.value as ReadableArray).size())
    // The newest started activity is the one from the second open.
    val started = shadowOf(host.activity).nextStartedActivityForResult // the newest
    // The default uncaught-exception handler is restored after setup, so nothing that the
    // activity's creation installs outlasts this step.
    val handler = Thread.getDefaultUncaughtExceptionHandler()
    val player = Robolectric.buildActivity(TrailerActivity::class.java, started.intent).setup().get()
    Thread.setDefaultUncaughtExceptionHandler(handler)
    val web = player.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    // Reads the HTML most recently loaded into the WebView.
    val page = { shadowOf(web).lastLoadDataWithBaseURL.data }
    // Playback starts at the key given as the second argument, not at the head of the list.
    assertTrue(page().contains("videoId:'bbbbbb2'"))

    val chrome = shadowOf(web).webChromeClient
    // Error code 150 moves from bbbbbb2 to the next key, cccccc3.
    chrome.onReceivedTitle(web, "fv:error:150:1")
    assertTrue(page().contains("videoId:'cccccc3'"))
    chrome.onReceivedTitle(web, "fv:error:2:2")
    chrome.onReceivedTitle(web, "Trailer")
    // After error code 2 and a plain title, the page is still on cccccc3.
    assertTrue(page().contains("videoId:'cccccc3'"))
    chrome.onReceivedTitle(web, "fv:error:101:3")
    // Error code 101 moves on again and wraps past the end of the list to aaaaaa1.
    assertTrue(page().contains("videoId:'aaaaaa1'"))
    player.onBackPressedDispatcher.onBackPressed()

    assertTrue(player.isFinishing)
    assertEquals(Activity.RESULT_OK, shadowOf(player).resultCode)
    host.context.onActivityResult(host.activity, started.requestCode, shadowOf(player).resultCode, shadowOf(player).resultIntent)
    // The refused keys are the two that received code 150 or 101. aaaaaa1 got no error, and code 2
    // alone did not refuse a key.
    assertEquals(listOf("bbbbbb2", "cccccc3"), (promise.value as ReadableArray).toArrayList())
  }

  @Test fun modeFollowsTheWebViewAndTheYouTubeApp() {
    // With no WebView feature and no YouTube resolver, the mode is none.
    assertEquals("none", settle { trailer.getMode(it) }.value)
    val youtube = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "app.youtube"; name = "Watch" } }
    shadowOf(host.app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:x")), youtube)
    assertEquals("youtube", settle { trailer.getMode(it) }.value)
    assertEquals(true, settle { trailer.openYouTube("dQw4w9WgXcQ", it) }.value)
    // The video id is appended to the vnd.youtube scheme as the intent's data.
    assertEquals("vnd.youtube:dQw4w9WgXcQ", shadowOf(host.activity).nextStartedActivity.dataString)

    shadowOf(host.app.packageManager).setSystemFeature(PackageManager.FEATURE_WEBVIEW, true)
    ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { versionName = "82.0.4183" })
    assertEquals("none", settle { trailer.getMode(it) }.value)
    ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { versionName = "120.0.6099" })
    // Once the WebView feature is declared, a version 82.0 package gives none and 120.0 gives
    // player.
    assertEquals("player", settle { trailer.getMode(it) }.value)
  }
}
