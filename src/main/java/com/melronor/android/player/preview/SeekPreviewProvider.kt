package com.melronor.android.player.preview

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.effect.Presentation
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.inspector.frame.FrameExtractor
import com.melronor.android.player.StreamCredentialInterceptor
import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient

/**
 * Extracts preview frames for seek positions with a [FrameExtractor] and keeps
 * them in a [PreviewFrameCache].
 *
 * HTTP streams are read through a [GatedHttpDataSource] sharing a
 * [OneConnectionGate]; local files are read directly. Only one extraction runs
 * at a time, and only the newest position requested meanwhile is kept.
 */
class SeekPreviewProvider(
    private val context: Context,
    private val url: String,
    private val headers: Map<String, String>,
    /** The OkHttp client and the [GatedHttpDataSource.Mode] it feeds, resolved per stream. */
    private val client: () -> Pair<OkHttpClient, GatedHttpDataSource.Mode>,
    private val gate: OneConnectionGate,
    val durationMs: Long,
    /** The host refused a request; called on the main thread with the refusal tag. */
    private val onRefused: (String) -> Unit = {},
) {

    /** True when frames come straight from local storage, no network, no host, no gate. */
    val isLocal: Boolean = !url.startsWith("http://", true) && !url.startsWith("https://", true)

    companion object {
        private const val TAG = "MelroNorSeekPreview"

        /** Frame size. */
        const val MAX_WIDTH = 320
        const val MAX_HEIGHT = 180

        /** A position within this distance of a cached frame counts as covered. */
        private const val COVER_TOLERANCE_MS = 2_000L

        /** How long [close] waits for an extraction in flight before finishing anyway. */
        private const val CLOSE_GRACE_MS = 3_000L

        /**
         * Client for preview streams: no retries and no idle pooled
         * connections, so every connection goes through the gate.
         */
        fun buildClient(credentials: StreamCredentialInterceptor): OkHttpClient {
            // Zero idle connections keeps reuse from bypassing the gate, and disabling retries
            // stops a failed connect from being repeated silently.
            return OkHttpClient.Builder()
                .addInterceptor(credentials)
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .connectionPool(ConnectionPool(0, 1, TimeUnit.SECONDS))
                .build()
        }
    }

    private val main = Handler(Looper.getMainLooper())

    val cache = PreviewFrameCache<Bitmap>(PreviewFrameCache.PHONE_CAPACITY)

    private val listeners = CopyOnWriteArraySet<() -> Unit>()

    private var extractor: FrameExtractor? = null

    /** The position being extracted right now, or null. */
    @Volatile
    private var inFlightMs: Long? = null
    private var inFlightStartedAt = 0L

    /** The newest position wanted meanwhile, only ever one slot. */
    private var pendingMs: Long? = null

    private var closed = false

    /** [close] was called while an extraction was still in flight. */
    @Volatile
    private var closing = false

    /** Set after repeated failures or a host refusal; no further requests are made. */
    @Volatile
    var failed: Boolean = false
        private set

    /** Connections currently open for this provider, as reported by the data source. */
    @Volatile
    var openConnections = 0
        private set

    /** Failed extractions in a row, reset on any successful frame. */
    private var consecutiveFailures = 0

    private var lastLatency = -1L

    /** The cached frame nearest to [positionMs], or null if none is close enough. */
    fun nearest(positionMs: Long): Bitmap? =
        cache.nearest(positionMs, PreviewFrameCache.nearestCapMs(durationMs))

    /** Called whenever the cached frames change. */
    fun addListener(l: () -> Unit) {
        listeners.add(l)
    }

    fun removeListener(l: () -> Unit) {
        listeners.remove(l)
    }

    /**
     * Asks for a frame at [positionMs]. Nothing happens if the cache already
     * covers it within [COVER_TOLERANCE_MS]; while an extraction is running the
     * position is kept as pending.
     */
    fun request(positionMs: Long) {
        if (closed || closing || failed) return
        // A zero or negative duration is treated as unknown, so only the lower bound applies. For
        // example, -500 becomes 0.
        val position = positionMs.coerceIn(0L, durationMs.takeIf { it > 0 } ?: Long.MAX_VALUE)
        // This check comes before the in-flight check, so a covered position never replaces the
        // pending one.
        if (cache.covers(position, COVER_TOLERANCE_MS)) return
        if (inFlightMs != null) {
            // Overwrites any older pending position. Only the most recent request survives a busy
            // extractor.
            pendingMs = position
            return
        }
        start(position)
    }

    private fun buildExtractor(): FrameExtractor {
        // A local file has no host to reach, so it bypasses the gated HTTP source.
        val dataSourceFactory: DataSource.Factory =
            if (isLocal) {
                DefaultDataSource.Factory(context)
            } else {
                GatedHttpDataSource.Factory(
                    resolveClient = client,
                    extraHeaders = headers,
                    gate = gate,
                    onConnection = ::onConnection,
                    // Give up the connection once closing or failed.
                    relinquish = { closing || failed },
                    idle = { inFlightMs == null },
                    onRefused = ::refusedFromReader,
                )
            }
        return FrameExtractor.Builder(context, MediaItem.fromUri(Uri.parse(url)))
            .setSeekParameters(SeekParameters.CLOSEST_SYNC)
            .setEffects(listOf(Presentation.createForWidthAndHeight(MAX_WIDTH, MAX_HEIGHT, Presentation.LAYOUT_SCALE_TO_FIT)))
            .setMediaSourceFactory(
                ProgressiveMediaSource.Factory(
                    dataSourceFactory,
                    DefaultExtractorsFactory(),
                )
            ).build()
    }

    /** Counts every connection the data source opens and closes for this provider. */
    internal fun onConnection(open: Boolean) {
        openConnections += if (open) 1 else -1
    }

    private fun start(pos: Long) {
        // The extractor is built lazily and reused across requests. It is rebuilt after a failure,
        // after freeMemory, or on first use.
        val current = extractor ?: buildExtractor().also { extractor = it }
        // Set before getFrame so the data source's idle check and any concurrent request see the
        // extraction as running.
        inFlightMs = pos
        inFlightStartedAt = SystemClock.elapsedRealtime()
        val future: ListenableFuture<FrameExtractor.Frame> = current.getFrame(pos)
        Futures.addCallback(
            /*future = */future,
            /*callback =*/
            object : FutureCallback<FrameExtractor.Frame> {
                override fun onSuccess(frame: FrameExtractor.Frame) = finished(pos, frame, null)
                override fun onFailure(t: Throwable) = finished(pos, null, t)
            },
            /*executor =*/ContextCompat.getMainExecutor(context),
        )
    }

    private fun finished(pos: Long, frame: FrameExtractor.Frame?, error: Throwable?) {
        // Cleared first, so the request(next) call below can start a new extraction instead of
        // re-queuing.
        inFlightMs = null
        val took = SystemClock.elapsedRealtime() - inFlightStartedAt

        // Closed or closing while the extraction ran: drop the frame and finish closing.
        if (closed || closing) {
            // Nothing else keeps this bitmap, so it is recycled here rather than left to the
            // collector.
            frame?.bitmap?.recycle()
            if (closing) finishClose()
            return
        }

        if (frame != null) {
            consecutiveFailures = 0
            lastLatency = took
            // Stored as a smaller RGB_565 copy; shrink recycles the original.
            val image = shrink(frame.bitmap)
            // Keyed by the frame's real time, not the requested one. CLOSEST_SYNC can land on a
            // keyframe away from pos, and rememberRequest links the two.
            cache.put(frame.presentationTimeMs, image)
            cache.rememberRequest(pos, frame.presentationTimeMs)
            listeners.forEach { it() }
        } else {
            // Reaching SeekPreviewPolicy.giveUp's threshold of 2 failures in a row ends the
            // session. A success in between resets the count.
            consecutiveFailures++
            Log.w(TAG, "frame failed req=${pos}ms took=${took}ms (${consecutiveFailures} in a row): ${error?.javaClass?.simpleName}: ${error?.message}")

            // A failed extractor is not reused; the next request builds a new one.
            extractor?.close()
            extractor = null

            if (SeekPreviewPolicy.giveUp(consecutiveFailures)) {
                // Pending work is dropped and the cache is emptied, so listeners see no frames
                // once the provider has failed.
                failed = true
                pendingMs = null
                cache.clear()
                listeners.forEach { it() }
                return
            }
        }
        // Only the newest pending position is served.
        val next = pendingMs
        pendingMs = null
        if (next != null) {
            // Goes back through request so that the closed, failed and coverage checks apply again
            // to the pending position.
            request(next)
        }
    }

    /** ARGB_8888 -> RGB_565 at the same dimensions; falls back to the source if the copy fails. */
    private fun shrink(src: Bitmap): Bitmap {
        // If the copy throws or returns null, the source is returned unrecycled and cached at full
        // size.
        val small = runCatching { src.copy(Bitmap.Config.RGB_565, false) }.getOrNull()
            ?: return src
        src.recycle()
        return small
    }

    /**
     * The host refused a request made by the reader. Marks the provider as
     * failed and reports the refusal tag through [onRefused] on the main thread.
     */
    internal fun refusedFromReader(tag: String) {
        // Only the first refusal is reported. failed is set right away on the loader thread, so
        // the relinquish check sees it before the main-thread post runs.
        if (failed) return
        failed = true
        // Called from the loader thread; the rest runs on the main thread.
        main.post {
            pendingMs = null
            onRefused(tag)
        }
    }

    /**
     * Releases the cached frames and, if nothing is in flight, the extractor,
     * without ending the session. The next [request] starts from nothing.
     */
    fun freeMemory() {
        if (closed || closing) return
        pendingMs = null
        cache.clear()
        // An extractor that is still extracting is kept. finished() uses the in-flight state, and
        // a failure there closes the extractor.
        if (inFlightMs == null) {
            extractor?.close()
            extractor = null
        }
        listeners.forEach { it() }
    }

    /** Ends the session and releases the extractor. */
    fun close() {
        if (closed || closing) return
        closing = true
        pendingMs = null
        cache.clear()
        listeners.forEach { it() }
        // Nothing is running, so the extractor can be released immediately.
        if (inFlightMs == null) {
            finishClose()
            return
        }
        // Let the extraction in flight finish; finished() closes then, or this
        // does after CLOSE_GRACE_MS at the latest.
        main.postDelayed({ if (!closed) finishClose() }, CLOSE_GRACE_MS)
    }

    private fun finishClose() {
        // Both finished() and the delayed post in close() can reach this, so the second call must
        // be a no-op.
        if (closed) return
        closed = true
        extractor?.close()
        extractor = null
        // Listeners are dropped only after the final notification in close() has run.
        listeners.clear()
    }

    val lastLatencyMs: Long
        get() = lastLatency
}
