package com.melronor.android.player.preview

import android.content.ComponentCallbacks2
import android.content.Context
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import com.melronor.android.player.StreamCredentialInterceptor
import com.melronor.android.player.StreamUrlCredentials
import okhttp3.OkHttpClient
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Process-wide owner of the seek preview: one live [SeekPreviewProvider] plus the policy inputs
 * the policy can only read from a [Context] (connectivity, power save).
 */
object SeekPreviewSession {

    /** Log tag. */
    private const val TAG = "MelroNorSeekPreview"

    private var provider: SeekPreviewProvider? = null
    private var enabled: Boolean = true
    private var onMobileData: Boolean = false

    /** Whether the main video is HDR; feeds the HDR safety check of the policy. */
    @Volatile
    var mainVideoHdr: Boolean = false

    /** The main stream's client; when set, preview fetches share it. */
    @Volatile
    var mainHttpClient: OkHttpClient? = null

    /** Called when previews are turned off for the current host, with the reason. */
    @Volatile
    var onDisabled: ((reason: String) -> Unit)? = null

    /** Lowercased host of the open stream, the key into [refusedHosts]. */
    private var host: String? = null

    private var onLowMemory: Boolean = false
    private var openedAtMs: Long = 0L

    /** Hosts that refused previews; kept for the whole app session across files. */
    private val refusedHosts = HashSet<String>()

    private val credentials = StreamCredentialInterceptor()

    /** Standalone client, used when no main client is set. */
    private val client by lazy { SeekPreviewProvider.buildClient(credentials) }

    /** Listeners notified whenever the preview state changes. */
    private val viewListeners = CopyOnWriteArraySet<() -> Unit>()

    /** Notifies all view listeners; subscribed to the live provider. */
    private val forward: () -> Unit = { for (listener in viewListeners) listener() }

    fun addViewListener(l: () -> Unit) { viewListeners.add(l) }
    fun removeViewListener(l: () -> Unit) { viewListeners.remove(l) }

    /** The shared connection gate. */
    val gate: OneConnectionGate get() = OneConnectionGate.shared

    /** Closes any previous session and starts one for [url]. */
    fun open(context: Context, url: String, headers: Map<String, String>, durationMs: Long,
        enabled: Boolean, onMobileData: Boolean,
    ) {
        // Closing first detaches and shuts the previous provider, so only one provider is ever
        // live and a stale one cannot keep forwarding to the view listeners.
        close()
        this.enabled = enabled
        this.onMobileData = onMobileData
        // Low memory is tracked per file: each open clears it, while refused hosts survive.
        onLowMemory = false
        openedAtMs = SystemClock.elapsedRealtime()
        val split = StreamUrlCredentials.split(url)
        // A URL that fails to parse, or has no host, leaves host null; such a stream is never
        // added to or matched against refusedHosts.
        host = runCatching { Uri.parse(split.url).host }.getOrNull()?.lowercase()
        // The credential scope is taken from the same split as the URL handed to the provider, so
        // the interceptor sees the URL without its credential part.
        credentials.scope = split.scope
        val fresh = SeekPreviewProvider(
            context.applicationContext, split.url, headers,
            ::clientFor, gate,
            durationMs,
            ::hostRefused,
        )
        fresh.addListener(forward)
        provider = fresh
        // Listeners are told right away so views drop state from the previous file.
        forward()
    }

    /** Applies new settings to the live session without reopening it. */
    fun updateSettings(enabled: Boolean, onMobileData: Boolean) {
        this.enabled = enabled
        this.onMobileData = onMobileData
        // Views drop (or regain) their frame at once.
        forward()
    }

    /**
     * The current verdict for the open file: [OFF][SeekPreviewPolicy.Verdict.OFF] when the
     * session owns no provider at all.
     */
    fun verdict(context: Context): SeekPreviewPolicy.Verdict {
        val live = provider
            ?: return SeekPreviewPolicy.Verdict.OFF
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        // Hosts refused earlier in the app session stay off.
        val currentHost = host
        val refusedHost = currentHost != null && currentHost in refusedHosts
        val inputs = SeekPreviewPolicy.Inputs(
            seekPreviewEnabled = enabled,
            analyzePreviewOnMobileData = onMobileData,
            streamIsLocal = live.isLocal,
            connectionIsMetered = connectivity?.isActiveNetworkMetered == true,
            powerSaveActive = powerManager?.isPowerSaveMode == true,
            onLowMemory = onLowMemory,
            mainVideoIsHdr = SeekPreviewPolicy.hdrUnsafe(mainVideoHdr, Build.VERSION.SDK_INT),
            providerFailed = live.failed,
            sessionJustStarted = SeekPreviewPolicy.warmingUp(
                SystemClock.elapsedRealtime() - openedAtMs),
            hostRefused = refusedHost,
        )
        return SeekPreviewPolicy.decide(inputs)
    }

    /**
     * Computes the verdict and, for a remote stream that will show previews, holds the gate
     * for the duration of the drag.
     */
    fun beginScrub(context: Context): SeekPreviewPolicy.Verdict {
        val decided = verdict(context)
        val live = provider
        // Local streams never take the gate; the hold only applies to remote fetches that will
        // actually run.
        if (decided == SeekPreviewPolicy.Verdict.ON && live != null && !live.isLocal) {
            gate.requestHold(true)
        }
        return decided
    }

    /** Releases the gate hold taken by [beginScrub]. */
    fun endScrub() {
        // Releasing is unconditional, so an endScrub without a matching hold still just asks for
        // no hold.
        gate.requestHold(false)
    }

    /** Asks the provider for a frame, only when previews are on. */
    fun request(context: Context, positionMs: Long) {
        val live = provider ?: return
        // The full verdict is rechecked on every request, so a metered network, power save or
        // refused host picked up mid-drag stops fetching at once.
        if (verdict(context) != SeekPreviewPolicy.Verdict.ON) return
        live.request(positionMs)
    }

    /** Nearest cached frame, or null when previews are off. */
    fun nearest(positionMs: Long): Bitmap? {
        // This is a cheaper check than verdict: it needs no Context, so it looks only at the user
        // setting and the low-memory flag and may still return cached frames when other policy
        // inputs are off.
        if (!enabled || onLowMemory) return null
        return provider?.nearest(positionMs)
    }

    /**
     * The client a preview fetch uses: the main stream's when it has one (shared pool), the
     * standalone one otherwise (closed after each use).
     */
    internal fun clientFor(): Pair<OkHttpClient, GatedHttpDataSource.Mode> {
        val shared = mainHttpClient
        // A shared client keeps its pool alive; the standalone one is closed after each use so
        // idle connections are not left open.
        return if (shared != null) shared to GatedHttpDataSource.Mode.SHARED_POOL
        else client to GatedHttpDataSource.Mode.CLOSE_EACH
    }

    /**
     * Marks the current host refused for the rest of the app session, releases the gate and
     * notifies [onDisabled] and the view listeners.
     */
    internal fun hostRefused(tag: String) {
        // With a null host nothing is recorded, so the refusal does not outlive this file.
        host?.let { refusedHosts += it }
        // Dropping the hold lets the main stream use the connection again once previews stop.
        gate.requestHold(false)
        Log.i(TAG, "previews off for this host for the app session: $tag")
        onDisabled?.invoke(tag)
        forward()
    }

    /** Closes the live provider, if any; [refusedHosts] is kept. */
    fun close() {
        // The gate is released before the provider goes away so no hold outlives the session.
        gate.requestHold(false)
        provider?.let {
            it.removeListener(forward)
            it.close()
        }
        provider = null
        forward()
    }

    /**
     * Handles the OS trim level: turns previews off for this file under severe pressure and
     * frees the cached frames when the level asks for it.
     */
    fun onTrimMemory(level: Int) {
        if (SeekPreviewPolicy.trimKills(level)) {
            // The log is written once per file, though trimKills may fire repeatedly.
            if (!onLowMemory)
                Log.i(TAG, "low memory (trim $level): previews off for this file")
            onLowMemory = true
            // A severe trim ends any scrub hold, because previews are now off for this file.
            gate.requestHold(false)
        }
        if (SeekPreviewPolicy.trimFrees(level)) {
            // Freeing can happen without turning previews off; the listeners are told so views
            // redraw without the dropped frames.
            provider?.freeMemory()
            forward()
        }
    }

    /** Treated as the most severe trim level. */
    fun onLowMemory() {
        onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE)
    }
}
