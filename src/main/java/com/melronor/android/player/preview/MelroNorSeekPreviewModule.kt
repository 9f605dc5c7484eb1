package com.melronor.android.player.preview

import android.content.ComponentCallbacks2
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * Bridge for the seek-preview pipeline. Every call is forwarded to [SeekPreviewSession] on the
 * main thread.
 *
 * Callers:
 *   - `open(url, headers, options)`   — start a preview session for a stream.
 *   - `updateSettings(enabled, mobile)` — change the enabled / mobile-data settings.
 *   - `beginScrub()` / `endScrub()`   — mark the start and end of a scrub gesture.
 *   - `requestFrame(positionMs)`      — request the frame for a position.
 *   - `close()`                       — close the session.
 *   - `getVerdict()`                  — resolve with the session's current verdict.
 */
class MelroNorSeekPreviewModule(
    private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext), ComponentCallbacks2 {

    private val main = Handler(Looper.getMainLooper())
    // The callback this module hands the session, so invalidate() clears only its own.
    private var disabledCallback: ((String) -> Unit)? = null

    init {
        reactContext.applicationContext.registerComponentCallbacks(this)
        // Notify JS when the session disables itself.
        SeekPreviewSession.onDisabled = { tag ->
            val map = Arguments.createMap().apply { putString("tag", tag) }
            runCatching {
                // The emit is wrapped in runCatching so a failure to reach the JS event emitter is
                // swallowed rather than thrown from the session's callback.
                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                    .emit(EVENT_DISABLED, map)
            }
        }
        disabledCallback = SeekPreviewSession.onDisabled
    }

    override fun getName(): String = "MelroNorSeekPreview"

    @ReactMethod
    fun open(url: String, headers: ReadableMap?, options: ReadableMap?) {
        val nativeHeaders = mutableMapOf<String, String>()
        // Header names and values are trimmed, and an entry whose name or value is empty after
        // trimming is dropped; a caller-supplied Range is always dropped.
        headers?.toHashMap()?.forEach { (key, value) ->
            val name = key.trim()
            val headerValue = value?.toString()?.trim().orEmpty()
            if (name.isNotEmpty() && headerValue.isNotEmpty() && !name.equals("Range", ignoreCase = true)) {
                nativeHeaders[name] = headerValue
            }
        }
        // Defaults are added only when no header of that name exists in any letter case, so a
        // caller's own User-Agent or Accept-Language is never duplicated.
        if (nativeHeaders.keys.none { it.equals("User-Agent", ignoreCase = true) }) {
            nativeHeaders["User-Agent"] = DEFAULT_USER_AGENT
        }
        if (nativeHeaders.keys.none { it.equals("Accept-Language", ignoreCase = true) }) {
            nativeHeaders["Accept-Language"] = "en-US,en;q=0.9"
        }
        // JS numbers arrive as doubles; toLong truncates, so 1500.9 becomes 1500. A missing
        // duration is passed as 0.
        val durationMs = if (options?.hasKey("durationMs") == true) options.getDouble("durationMs").toLong() else 0L
        // A missing key falls back to enabled = true and onMobileData = false.
        val enabled = if (options?.hasKey("enabled") == true) options.getBoolean("enabled") else true
        val onMobileData = if (options?.hasKey("onMobileData") == true) options.getBoolean("onMobileData") else false
        // Headers and options are read on the bridge thread, and only the session call is posted
        // to the main thread, so every session call runs there in the order it was posted.
        main.post {
            SeekPreviewSession.open(
                context = reactContext,
                url = url,
                headers = nativeHeaders,
                durationMs = durationMs,
                enabled = enabled,
                onMobileData = onMobileData,
            )
        }
    }

    @ReactMethod
    fun updateSettings(enabled: Boolean, onMobileData: Boolean) {
        main.post { SeekPreviewSession.updateSettings(enabled, onMobileData) }
    }

    @ReactMethod
    fun close() {
        main.post { SeekPreviewSession.close() }
    }

    @ReactMethod
    fun beginScrub() {
        main.post { SeekPreviewSession.beginScrub(reactContext) }
    }

    @ReactMethod
    fun endScrub() {
        main.post { SeekPreviewSession.endScrub() }
    }

    @ReactMethod
    fun requestFrame(positionMs: Double) {
        // The position is truncated toward zero, so 2999.7 requests 2999.
        main.post { SeekPreviewSession.request(reactContext, positionMs.toLong()) }
    }

    @ReactMethod
    fun getVerdict(promise: Promise) {
        // The verdict is read on the main thread with the other session calls, so it reflects
        // every call posted before it.
        main.post {
            val map = Arguments.createMap().apply {
                putString("verdict", SeekPreviewSession.verdict(reactContext).name)
            }
            promise.resolve(map)
        }
    }

    override fun onTrimMemory(level: Int) {
        main.post { SeekPreviewSession.onTrimMemory(level) }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {}

    @Deprecated("Deprecated in Java")
    override fun onLowMemory() {
        main.post { SeekPreviewSession.onLowMemory() }
    }

    // No-op listener methods expected by the JS NativeEventEmitter.
    @Suppress("UNUSED_PARAMETER")
    @ReactMethod
    fun addListener(eventName: String) {}

    @Suppress("UNUSED_PARAMETER")
    @ReactMethod
    fun removeListeners(count: Double) {}

    /**
     * Component callbacks are unregistered before the final close is posted, so no trim-memory
     * call is posted after close. The session lets go of this module's disabled callback.
     */
    override fun invalidate() {
        reactContext.applicationContext.unregisterComponentCallbacks(this)
        main.post {
            SeekPreviewSession.close()
            if (SeekPreviewSession.onDisabled === disabledCallback) SeekPreviewSession.onDisabled = null
        }
        super.invalidate()
    }

    companion object {
        /** Native→JS event: the preview session disabled itself. */
        const val EVENT_DISABLED = "MelroNorSeekPreviewDisabled"

        private const val DEFAULT_USER_AGENT =
            "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36"
    }
}
