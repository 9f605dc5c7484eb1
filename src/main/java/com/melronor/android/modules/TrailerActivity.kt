/*
 * Plays a trailer in a full-screen WebView whose page comes from TrailerProcess.html for the
 * current key, and hands back through the activity result the keys the page refused. The page
 * reports to the activity only by setting its title to four colon-separated parts that start with
 * "fv"; onReceivedTitle routes these to onPlayerError or close. Every exit goes through close,
 * which sets the result once and finishes. onPause and onDestroy then end the whole process.
 */
package com.melronor.android.modules

import android.annotation.SuppressLint
import android.app.Application
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback

/**
 * Full-screen trailer player in a WebView. When the player refuses a key, the
 * next key that hasn't been refused is tried; closing returns the refused keys.
 */
class TrailerActivity : ComponentActivity() {
    private var web: WebView? = null
    private var keys: List<String> = emptyList()
    private var current: String = ""
    private val refused = ArrayList<String>()
    /**
     * Guards close against repeat calls from back, onStop, renderer death and the page itself.
     */
    private var closing = false

    /** Finishes once, handing back the refused keys. */
    private fun close() {
        if (closing) return
        closing = true
        setResult(RESULT_OK, Intent().putExtra(EXTRA_REFUSED, refused.toTypedArray()))
        finish()
        overridePendingTransition(0, 0)
    }

    /**
     * For the listed codes, the current key is marked refused and the search wraps around the list
     * starting after it. For example, with keys [a,b,c], current b and a already refused, it tries
     * c, a, b and picks c. When every key is refused, the activity closes. Other codes are
     * ignored.
     */
    private fun onPlayerError(code: Int) {
        when (code) {
            100, 101, 150, 153 -> {
                if (current !in refused) refused += current
                val next = keys.indexOf(current).let { start ->
                    (1..keys.size).map { keys[(start + it) % keys.size] }
                        .firstOrNull { it !in refused }
                }
                if (next == null) { close(); return }
                current = next
                load()
            }
            else -> {}
        }
    }

    private fun load() {
        // The page gets a base URL built from the package name, and the same origin, without the
        // trailing slash, is passed to TrailerProcess.html.
        web?.loadDataWithBaseURL(
            "https://$packageName/",
            TrailerProcess.html(current, "https://$packageName"),
            "text/html", "utf-8", null,
        )
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val code = event.keyCode
        // Center and media play/pause keys toggle playback on key up and are consumed.
        if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||
            code == KeyEvent.KEYCODE_MEDIA_PLAY || code == KeyEvent.KEYCODE_MEDIA_PAUSE
        ) {
            // The down action is consumed too, so the toggle runs once per press rather than
            // twice.
            if (event.action == KeyEvent.ACTION_UP) web?.evaluateJavascript("fvToggle()", null)
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any uncaught exception ends this process.
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> Process.killProcess(Process.myPid()) }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) runCatching { Application.getProcessName() }

        keys = intent.getStringArrayExtra(EXTRA_KEYS)?.toList() ?: emptyList()
        current = intent.getStringExtra(EXTRA_KEY) ?: ""
        // A missing key list, or a start key that is not in it, closes at once with an empty
        // refused list.
        if (keys.isEmpty() || current !in keys) { close(); return }

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        @Suppress("DEPRECATION") run {
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        }

        // If the WebView cannot be created, the activity closes instead of failing.
        val view = runCatching { WebView(this) }.getOrNull() ?: run { close(); return }
        web = view
        view.setBackgroundColor(Color.BLACK)
        view.settings.javaScriptEnabled = true
        view.settings.domStorageEnabled = true
        // Lets the page start media without a user gesture.
        view.settings.mediaPlaybackRequiresUserGesture = false
        // Main-frame navigations open in an external app; the player itself never navigates.
        view.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(v: WebView, request: WebResourceRequest?): Boolean {
                // A request without a URL is blocked. Subframe navigations return false and load
                // in place, while main-frame ones are handed to an external app and blocked here.
                val url = request?.url ?: return true
                if (request.isForMainFrame) runCatching { startActivity(Intent(Intent.ACTION_VIEW, url)) }
                return request.isForMainFrame
            }
            // Renderer death closes the player.
            override fun onRenderProcessGone(v: WebView, detail: RenderProcessGoneDetail): Boolean { close(); return true }
        }
        view.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(v: WebView, title: String?) {
                // Titles that are not four parts starting with "fv" are ignored. For example,
                // "fv:error:150:x" calls onPlayerError(150), while an ordinary page title does
                // nothing.
                val parts = title?.split(':') ?: return
                if (parts.size != 4 || parts[0] != "fv") return
                when (parts[1]) {
                    "error" -> parts[2].toIntOrNull()?.let { onPlayerError(it) }
                    "unreachable" -> close()
                }
            }
        }
        setContentView(view)
        view.requestFocus()

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { close() }
        })
        load()
    }

    /** Leaving the screen closes the player. */
    override fun onStop() {
        super.onStop()
        // A stop caused by a configuration change does not close the player.
        if (!isChangingConfigurations) close()
    }

    /** Once closing, the process is ended. */
    override fun onPause() {
        super.onPause()
        if (closing) Process.killProcess(Process.myPid())
    }
    override fun onDestroy() {
        super.onDestroy()
        Process.killProcess(Process.myPid())
    }

    companion object {
        const val EXTRA_KEY = "key"
        const val EXTRA_KEYS = "keys"
        const val EXTRA_REFUSED = "refused"
    }
}
