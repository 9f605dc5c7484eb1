package com.melronor.android

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver

// Holds back drawing of the Activity's content until release() is called
// or MAX_HOLD_MS has passed, so the launch screen stays visible meanwhile.
object LaunchScreenHold {

    // Upper bound on the hold; after this the content is released anyway.
    private const val MAX_HOLD_MS = 1500L

    /**
     * Uptime at install, used only to log how long the hold lasted.
     */
    private var installedAt = 0L
    // The content view whose pre-draw pass is being held.
    private var content: View? = null
    @Volatile
    private var released = false

    fun install(activity: Activity) {
        // Once released, a later Activity is never held again.
        if (released) return
        val contentView = activity.findViewById<View>(android.R.id.content) ?: return
        content = contentView
        installedAt = SystemClock.uptimeMillis()
        contentView.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // Returning false cancels this frame's draw; the pass is retried next frame until
                // release.
                if (!released) return false
                if (contentView.viewTreeObserver.isAlive) {
                    contentView.viewTreeObserver.removeOnPreDrawListener(this)
                }
                return true
            }
        })
        // Releases after MAX_HOLD_MS even if no caller ever calls release().
        mainHandler().postDelayed({ release("cap") }, MAX_HOLD_MS)
    }

    fun release(reason: String) {
        // Both the cap timer and a caller can release; only the first one logs and invalidates.
        if (released) return
        released = true
        Log.i("LaunchScreenHold", "released by $reason after ${SystemClock.uptimeMillis() - installedAt} ms")
        // The invalidate runs on the main thread because release() may be called from any thread.
        mainHandler().post {
            // One-shot invalidate to guarantee the parked pass runs.
            content?.invalidate()
            content = null
        }
    }

    private fun mainHandler(): Handler = Handler(Looper.getMainLooper())
}
