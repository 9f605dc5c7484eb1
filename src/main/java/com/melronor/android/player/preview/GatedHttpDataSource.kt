package com.melronor.android.player.preview

import android.net.Uri
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Network leg of the seek preview: the file is fetched in bounded byte-range
 * chunks, one connection at a time through the shared [OneConnectionGate].
 *
 *  - Each connection requests at most its chunk's byte range. The first chunk of a
 *    load depends on where it starts ([firstChunkFor]); every further chunk doubles,
 *    up to [CHUNK_BYTES].
 *  - `open()` and `read()` wait on the gate (and the caller's idle predicate) before
 *    a request is built. When the gate closes, the in-flight call is cancelled and
 *    the reading thread reconnects at the current offset.
 *  - The [Mode] decides whether requests reuse the client's pool or send
 *    `Connection: close`.
 *  - Answers that are not usable range responses are refused with [PreviewStopped].
 *
 * The [headers] are added to every request.
 */
@OptIn(UnstableApi::class)
class GatedHttpDataSource internal constructor(
    private val client: OkHttpClient,
    private val headers: Map<String, String>,
    private val gate: OneConnectionGate,
    private val mode: Mode,
    private val onConnection: (open: Boolean) -> Unit = {},
    private val aborted: () -> Boolean = { false },
    private val redirect: RedirectMemo = RedirectMemo(),
    private val idle: () -> Boolean = { false },
    private val onRefused: (tag: String) -> Unit = {},
) : BaseDataSource(true) {

    /** `SHARED_POOL` reuses the client's pool; `CLOSE_EACH` sends `Connection: close`. */
    enum class Mode { SHARED_POOL, CLOSE_EACH }

    class Factory(
        private val resolveClient: () -> Pair<OkHttpClient, Mode>,
        private val extraHeaders: Map<String, String>,
        private val gate: OneConnectionGate,
        private val onConnection: (Boolean) -> Unit = {},
        private val relinquish: () -> Boolean = { false },
        private val idle: () -> Boolean = { false },
        private val onRefused: (tag: String) -> Unit = {},
    ) : DataSource.Factory {
        // One redirect memo shared by every source this factory creates, so a
        // redirect discovered once is reused by later loads.
        private val redirect = RedirectMemo()
        override fun createDataSource(): DataSource {
            val (okHttp, mode) = resolveClient()
            return GatedHttpDataSource(
                client = okHttp,
                headers = extraHeaders,
                gate = gate,
                mode = mode,
                onConnection = onConnection,
                aborted = relinquish,
                redirect = redirect,
                idle = idle,
                onRefused = onRefused,
            )
        }
    }

    /** Tag put on every request of this source. */
    object PreviewRequestTag

    /**
     * Thrown when a seek preview load is refused or stopped. Extends
     * `FileNotFoundException`.
     */
    class PreviewStopped(val tag: String) : FileNotFoundException("seek preview stopped: $tag")

    // Written by the reading thread and read from the gate's close callback, hence volatile.
    @Volatile private var call: Call? = null
    @Volatile private var cancelledByGate = false

    private var dataSpec: DataSpec? = null
    /** Set once open() has reported transferStarted(), until close() reports its end. */
    private var opened = false
    private var input: InputStream? = null
    private var response: Response? = null
    /** Bytes the caller may still read; -1 = unlimited until close. */
    private var bytesRemaining = UNSET
    /** Logical end from the CALLER's spec (exclusive; -1 = until size). */
    private var specEnd = UNSET
    /** Total size parsed from Content-Range; -1 while unknown. */
    private var fileSize = UNSET
    private var position = 0L
    // This is reset on every open() by firstChunkFor(), so chunk growth never carries over from an
    // earlier load.
    private var nextChunk = FIRST_CHUNK_BYTES
    /** Bytes left in the CURRENT response body; -1 = unknown. */
    private var responseRemaining = UNSET

    private val onGateClosed: () -> Unit = {
        // Cancel whatever is in flight; the reading thread sees the cancelled
        // read and reconnects at the current offset.
        call?.let {
            // The flag is set before cancel(), so the catch in connect() or read() already sees it
            // when the cancelled call throws.
            cancelledByGate = true
            it.cancel()
            debug("cancelled by the gate at $position")
        }
    }

    override fun open(dataSpec: DataSpec): Long {
        this.dataSpec = dataSpec
        position = dataSpec.position
        // The first chunk size depends on where this load starts.
        nextChunk = firstChunkFor(position)
        specEnd = if (dataSpec.length == C.LENGTH_UNSET.toLong()) UNSET else dataSpec.position + dataSpec.length
        transferInitializing(dataSpec)
        // Registered until close().
        gate.addCloseListener(onGateClosed)
        connect()
        // This is computed after connect() because the first response may be what sets fileSize.
        bytesRemaining = when {
            specEnd != UNSET -> specEnd - position
            fileSize != UNSET -> fileSize - position
            else -> UNSET
        }
        transferStarted(dataSpec)
        opened = true
        return bytesRemaining
    }

    private fun firstChunkFor(pos: Long): Long {
        val size = fileSize
        // Worked sizes with CHUNK_BYTES of 1 MiB and a 10 MiB file: a start at 0 or 100 KiB gets
        // 64 KiB, a start at 2 MiB gets 512 KiB, and a start at 9.5 MiB gets 64 KiB because it
        // lies in the last MiB. While the size is unknown, any start of at least 1 MiB gets 512
        // KiB.
        return if (pos >= CHUNK_BYTES && (size == UNSET || pos <= size - CHUNK_BYTES)) KEYFRAME_CHUNK_BYTES
        else FIRST_CHUNK_BYTES
    }

    /**
     * Open one bounded range starting at [position], waiting out a busy gate
     * first; `aborted` ends the wait by throwing.
     */
    private fun connect() {
        val spec = dataSpec ?: throw IOException("not opened")
        while (true) {
            waitForGate()
            val known = if (specEnd != UNSET) specEnd else fileSize
            // The range never runs past the caller's end, or the file end if that is known. For
            // example, position 1000, nextChunk 65536 and known 30000 give chunkEnd 30000 and
            // "Range: bytes=1000-29999".
            val chunkEnd = if (known != UNSET) minOf(known, position + nextChunk)
            else position + nextChunk
            val uri = spec.uri.toString()
            // Once a redirect named the final URL for this file, later requests
            // ask it directly.
            val target = redirect.url?.takeIf { redirect.forUrl == uri } ?: uri
            val request = Request.Builder()
                .url(target)
                // One canonical tag so our own requests can be told apart on a
                // shared client.
                .tag(PreviewRequestTag::class.java, PreviewRequestTag)
                .apply { headers.forEach { (k, v) -> header(k, v) } }
                .header("Range", "bytes=$position-${chunkEnd - 1}")
                .apply { if (mode == Mode.CLOSE_EACH) header("Connection", "close") }
                .build()
                .also { debug("request ${position}-${chunkEnd - 1} mode=$mode") }
            val newCall = client.newCall(request)
            // The flag is cleared before the new call is published, so a gate close from now on
            // marks this call and not a stale one.
            cancelledByGate = false
            call = newCall
            // Re-check after publishing the call: a close landing THIS
            // instant would otherwise miss the newcomer.
            if (!gate.isOpen()) {
                newCall.cancel()
                call = null
                continue
            }
            val r = try {
                newCall.execute()
            } catch (e: IOException) {
                call = null
                if (cancelledByGate || newCall.isCanceled()) {
                    continue // re-open at the current offset
                }
                // An interrupted loading thread is the caller cancelling this load (media3's
                // Loader does so on a seek): passed on as that cancellation, not refused.
                if (Thread.currentThread().isInterrupted) throw e
                debug("request failed: ${e.javaClass.simpleName}")
                // Any other transport failure that the gate did not cause is passed to the policy
                // as a connection error. "conn" is the tag when the policy names none.
                refuse(SeekPreviewPolicy.refusal(null, null, true) ?: "conn") // throws
            }
            val code = r.code
            val mime = r.header("Content-Type")
            val refusal = SeekPreviewPolicy.refusal(code, mime)
            if (refusal != null) {
                r.close()
                call = null
                debug("refused: $refusal")
                refuse(refusal) // throws
            }
            // A 416 for a start at or past the known size means nothing is left. It is treated as
            // an empty chunk rather than as a failure.
            if (code == 416 && fileSize != UNSET && position >= fileSize) {
                r.close()
                call = null
                responseRemaining = 0
                return
            }
            // A 200 is only usable from offset 0, because its body then starts at the byte asked
            // for. Elsewhere it would deliver the wrong bytes.
            if (code == 206 || (code == 200 && position == 0L)) {
                val body = r.body
                if (body == null) {
                    r.close()
                    call = null
                    throw IOException("empty body")
                }
                val resolved = r.request.url.toString()
                if (resolved != target) {
                    // Remember the discovered final URL for later requests of
                    // this file.
                    redirect.forUrl = uri
                    redirect.url = resolved
                }
                if (fileSize == UNSET) {
                    // Content-Range gives the total. Lacking that, a full 200 body's length is the
                    // total, and otherwise the size stays unknown.
                    fileSize = totalFromContentRange(r.header("Content-Range"))
                        ?: if (code == 200) body.contentLength().takeIf { it >= 0 } ?: UNSET
                        else UNSET
                }
                // The declared body length wins. A 206 without one is bounded by the requested
                // range, and a 200 without one is read until the stream ends.
                responseRemaining = when {
                    body.contentLength() >= 0 -> body.contentLength()
                    code == 200 -> UNSET
                    else -> chunkEnd - position
                }
                response = r
                input = body.byteStream()
                onConnection(true)
                return
            }
            // Retrying the original URL after dropping the memo means a stale redirect costs one
            // extra request, not the load.
            if (target != uri) {
                // The remembered redirect target gave no usable answer: forget it
                // and ask the original URL again.
                r.close()
                call = null
                redirect.url = null
                continue
            }
            // Any other answer (e.g. a 200 at a nonzero position, where the
            // origin ignored the range) stops the preview.
            r.close()
            call = null
            debug("unusable answer $code")
            throw PreviewStopped("http_$code")
        }
    }

    private fun waitForGate() {
        // Poll the gate so a change of `aborted` or `idle` is noticed while waiting.
        try {
            while (!aborted()) {
                if (gate.awaitOpen(ABORT_POLL_MS)) {
                    if (idle()) {
                        // While idle, the gate is polled again after a short sleep, and no request
                        // is built.
                        Thread.sleep(IDLE_POLL_MS)
                        continue
                    }
                    // Checked again after the gate opens, so an abort during the wait never starts
                    // a request.
                    if (aborted()) throw abortedException()
                    return
                }
            }
            throw abortedException()
        } catch (e: InterruptedException) {
            // An interrupt while waiting becomes an InterruptedIOException, keeping the thread's
            // cancellation visible to the caller as an I/O failure.
            throw InterruptedIOException("preview load cancelled").apply { initCause(e) }
        }
    }

    // This is a FileNotFoundException like PreviewStopped, so callers see an abort and a refusal
    // as the same family of failure.
    private fun abortedException(): IOException = FileNotFoundException("seek preview closed")

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (bytesRemaining == 0L) return C.RESULT_END_OF_INPUT
        while (true) {
            val input = input
            // The current chunk is fully read. The next chunk starts at the same position with a
            // doubled size.
            if (input != null && responseRemaining == 0L) {
                finishResponse()
                // Each further chunk of this load doubles, up to CHUNK_BYTES.
                nextChunk = minOf(nextChunk * 2, CHUNK_BYTES)
                val size = fileSize
                if (bytesRemaining != 0L && (size == UNSET || position < size)) {
                    connect()
                    continue
                }
                return C.RESULT_END_OF_INPUT
            }
            // A closed gate or an idle caller also drops a live connection. The next connect()
            // then waits in waitForGate() before reopening at the same offset.
            if (input == null || !gate.isOpen() || idle()) {
                // No (or stolen) connection: reopen at the current offset and go around.
                closeConnection()
                connect()
                // connect() returns with responseRemaining 0 only on the 416 past-end path, so
                // this is the end of input.
                if (responseRemaining == 0L) return C.RESULT_END_OF_INPUT
                continue
            }
            var want = length.toLong()
            if (bytesRemaining != UNSET) want = minOf(want, bytesRemaining)
            if (responseRemaining != UNSET) want = minOf(want, responseRemaining)
            val read = try {
                input.read(buffer, offset, want.toInt())
            } catch (e: IOException) {
                // A read that fails because the gate cancelled the call is not an error. The loop
                // reconnects at the unchanged position.
                if (cancelledByGate || call?.isCanceled() == true) {
                    // Expected death of the outgoing window: keep moving.
                    closeConnection()
                    continue
                }
                // An interrupted loading thread is the caller cancelling this load: rethrown as
                // that cancellation. Any other failure (reset, timeout, short body) refuses.
                if (Thread.currentThread().isInterrupted) throw e
                debug("read failed at $position: ${e.javaClass.simpleName} ${e.message}")
                refuse("conn") // throws
            }
            if (read == -1) {
                // A body shorter than its declared length is refused rather than reported as the
                // end of input.
                if (responseRemaining != UNSET && responseRemaining > 0) {
                    // The body ended before its declared length.
                    refuse("conn")
                }
                finishResponse()
                return C.RESULT_END_OF_INPUT
            }
            // All three counters advance together, so a reconnect resumes exactly after the last
            // byte handed out.
            position += read
            if (bytesRemaining != UNSET) bytesRemaining -= read
            if (responseRemaining != UNSET) responseRemaining -= read
            bytesTransferred(read)
            return read
        }
    }

    override fun getUri(): Uri? = dataSpec?.uri

    override fun getResponseHeaders(): Map<String, List<String>> =
        response?.headers?.toMultimap() ?: emptyMap()

    override fun close() {
        debug("close at $position (remaining in response $responseRemaining)")
        // The listener is removed first, so a gate close during teardown cannot cancel a call that
        // is already being released.
        gate.removeCloseListener(onGateClosed)
        // transferEnded() is only reported for a transfer that open() started, even when the
        // response was already read to its end.
        val wasOpen = opened
        opened = false
        closeConnection()
        if (dataSpec != null) {
            dataSpec = null
            if (wasOpen) transferEnded()
        }
    }

    private fun finishResponse() {
        val had = response != null
        runCatching { input?.close() }
        runCatching { response?.close() }
        input = null
        response = null
        // The call finished normally, so it is only forgotten and not cancelled, leaving the
        // connection reusable.
        call = null
        if (had) onConnection(false)
    }

    private fun closeConnection() {
        val had = response != null
        // A body proven consumed to its end finishes cleanly (connection back
        // to the pool); anything else may still carry unread bytes — cancel so
        // OkHttp drops the socket instead of draining it just to close.
        if (responseRemaining != 0L) call?.cancel()
        call = null
        runCatching { input?.close() }
        runCatching { response?.close() }
        input = null
        response = null
        if (had) onConnection(false)
    }

    /**
     * Single handler for every refusal: report the tag to the host, then stop
     * with [PreviewStopped].
     */
    private fun refuse(tag: String): Nothing {
        onRefused(tag)
        throw PreviewStopped(tag)
    }

    private fun debug(msg: String) {}

    companion object {
        private const val UNSET = -1L
        private const val ABORT_POLL_MS = 250L
        private const val IDLE_POLL_MS = 50L
        /** Default first chunk of a load. */
        const val FIRST_CHUNK_BYTES = 64 * 1024L
        /** Largest chunk a load grows to. */
        const val CHUNK_BYTES = 1024 * 1024L
        /**
         * First chunk of a load that starts at least [CHUNK_BYTES] into the file
         * and not within its last [CHUNK_BYTES].
         */
        const val KEYFRAME_CHUNK_BYTES = 512 * 1024L

        /** "bytes 0-65535/13779205" -> 13779205; null for anything unparsable. */
        fun totalFromContentRange(value: String?): Long? {
            val slash = value?.lastIndexOf('/') ?: return null
            if (slash < 0) return null
            return value.substring(slash + 1).trim().toLongOrNull()
        }

    }

    /** Cross-chunk memory of a discovered origin redirect (see [Factory]). */
    class RedirectMemo {
        /**
         * The two fields are written separately, so a reader may briefly see a url paired with an
         * older forUrl.
         */
        @Volatile var forUrl: String? = null
        @Volatile var url: String? = null
    }
}
