/*
 * Bundles inert callback implementations with stateless helpers for tasks, HTTP protocol lists,
 * byte ranges, border styles and image cache keys. The blur, disk-cache, diagnostics and profile
 * callbacks do nothing and return fixed values. Leak reporting writes a log line, library loading
 * goes through SoLoader, and the window-insets listener pads the view. The companion helpers share
 * no state. The task helpers create or reuse a Task and complete it either at once or after an
 * executor runs. The cache-key helpers build keys from an ImageRequest's URI and options.
 */
package eightbitlab.com.blurview

import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View

import androidx.core.view.WindowInsetsCompat
import androidx.media3.ui.`PlayerView$$ExternalSyntheticLambda1`
import androidx.profileinstaller.ProfileInstaller

import bolts.ExecutorException
import bolts.`Task$$ExternalSyntheticBUOutline0`

import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.cache.DiskCache
import com.bumptech.glide.load.model.ModelCache
import com.facebook.cache.common.CacheKey
import com.facebook.cache.common.SimpleCacheKey
import com.facebook.common.internal.Objects
import com.facebook.common.logging.FLog
import com.facebook.common.references.CloseableReference
import com.facebook.common.references.DefaultCloseableReference
import com.facebook.common.references.SharedReference
import com.facebook.imagepipeline.cache.BitmapMemoryCacheKey
import com.facebook.imagepipeline.common.BytesRange
import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.imagepipeline.request.Postprocessor
import com.facebook.react.runtime.internal.bolts.Continuation
import com.facebook.react.runtime.internal.bolts.Task
import com.facebook.react.runtime.internal.bolts.`Task$Companion$$ExternalSyntheticLambda2`
import com.facebook.react.uimanager.style.BorderStyle
import com.facebook.soloader.SoLoader
import com.facebook.soloader.nativeloader.NativeLoaderDelegate
import com.google.android.material.internal.ViewUtils

import java.io.File
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.Executor

import okhttp3.Protocol

import okio.Buffer

// BlurController that draws nothing; the class also acts as a no-op implementation of
// several unrelated callbacks and holds a set of static helpers.
open class NoOpController : ProfileInstaller.DiagnosticsCallback, DiskCache, CloseableReference.LeakHandler,
    NativeLoaderDelegate, ViewUtils.OnApplyWindowInsetsListener, BlurController {
    /**
     * Returns true without touching the canvas. Every setter below returns this, so chained calls
     * keep working.
     */
    override fun draw(canvas: Canvas): Boolean = true
    override fun updateBlurViewSize() {}
    override fun setBlurAutoUpdate(enabled: Boolean): BlurController = this
    override fun setBlurEnabled(enabled: Boolean): BlurController = this
    override fun setBlurRadius(radius: Float): BlurController = this
    override fun setFrameClearDrawable(windowBackground: Drawable?): BlurController = this
    override fun setOverlayColor(overlayColor: Int): BlurController = this
    override fun requiresStacktrace() {}
    /**
     * Logs, in hex, the identity hashes of this handler and of the reference, plus the class name
     * of the referenced object, or null when the reference holds nothing.
     */
    override fun reportLeak(referenceInfo: SharedReference<Any?>, leak: Throwable?) {
        val obj = referenceInfo.get()
        FLog.w(
            DefaultCloseableReference::class.java,
            "Finalized without closing: %x %x (type = %s)",
            System.identityHashCode(this),
            System.identityHashCode(referenceInfo),
            obj?.javaClass?.name,
        )
    }
    override fun loadLibrary(libraryName: String): Boolean {
        return SoLoader.loadLibrary(0, libraryName)
    }
    override fun onDiagnosticReceived() {}
    override fun put(key: Key?, writer: DiskCache.Writer?) {}
    override fun onResultReceived(result: Int, profile: Any?) {}
    override fun onApplyWindowInsets(
        view: View,
        windowInsets: WindowInsetsCompat,
        initialPadding: ViewUtils.RelativePadding,
    ): WindowInsetsCompat {
        // Bottom gets the system bottom inset and top is left as passed in. The sums are written
        // into initialPadding itself before being applied to the view.
        initialPadding.bottom += windowInsets.getSystemWindowInsetBottom()
        // Layout direction 1 is RTL, where start is the right edge. Example: left inset 0 and
        // right inset 48 give start += 48 and end += 0 in RTL, but start += 0 and end += 48 in
        // LTR.
        val isRtl = view.getLayoutDirection() == 1
        val systemWindowInsetLeft = windowInsets.getSystemWindowInsetLeft()
        val systemWindowInsetRight = windowInsets.getSystemWindowInsetRight()
        initialPadding.start += if (isRtl) systemWindowInsetRight else systemWindowInsetLeft
        initialPadding.end += if (isRtl) systemWindowInsetLeft else systemWindowInsetRight
        view.setPaddingRelative(
            initialPadding.start,
            initialPadding.top,
            initialPadding.end,
            initialPadding.bottom,
        )
        // The insets go back unchanged, so later listeners still see the full values.
        return windowInsets
    }

    companion object {
        /**
         * Exposed to Java as a plain mutable static field that starts null.
         */
        @JvmField
        var sInstance: NoOpController? = null

        @JvmStatic
        fun `_access$completeAfterTask`(
            tcs: ModelCache,
            continuation: Continuation<*, *>,
            task: Task<*>,
            executor: Executor
        ) {
            // If execute throws, for example on rejection, the failure is stored on tcs wrapped in
            // ExecutorException. The dependent task then completes with an error instead of never
            // finishing.
            try {
                executor.execute(`Task$Companion$$ExternalSyntheticLambda2`(continuation, task, tcs, 0))
            } catch (e: Exception) {
                tcs.setError(ExecutorException(e))
            }
        }

        // Int.MAX_VALUE marks an open end and is rendered as an empty string.
        @JvmStatic
        fun `_access$valueOrEmpty`(value: Int): String {
            if (value == Int.MAX_VALUE) {
                return ""
            }
            return value.toString()
        }

        @JvmStatic
        fun alpnProtocolNames(protocols: List<Protocol>): ArrayList<String> {
            // HTTP_1_0 is dropped by identity. The remaining protocols keep their order and map to
            // their identifier strings, such as "http/1.1" or "h2".
            return protocols.filterNot { it === Protocol.HTTP_1_0 }
                .mapTo(ArrayList()) { it.protocol }
        }
        @JvmStatic
        fun call(
            callable: Callable<*>,
            executor: Executor
        ): Task<Any?> {
            // Uses the same schedule-or-fail pattern as _access$completeAfterTask: the callable
            // runs on the executor, and a throw from execute marks tcs failed. The returned task
            // is the one tcs holds.
            val tcs = ModelCache(27)
            try {
                executor.execute(`PlayerView$$ExternalSyntheticLambda1`(callable, 18, tcs))
            } catch (e: Exception) {
                tcs.setError(ExecutorException(e))
            }
            return tcs.cache as Task<Any?>
        }
        @JvmStatic
        fun concatLengthPrefixed(protocols: List<Protocol>): ByteArray {
            // Builds the ALPN wire format, where each name is preceded by one length byte.
            // Example: [HTTP_1_1, HTTP_2] gives 8, "http/1.1", 2, "h2", twelve bytes in all.
            // writeByte keeps only the low 8 bits, so each name must be shorter than 256 bytes.
            val result = Buffer()
            for (protocol in alpnProtocolNames(protocols)) {
                result.writeByte(protocol.length)
                result.writeUtf8(protocol)
            }
            return result.readByteArray()
        }

        @JvmStatic
        fun forError(error: Exception?): Task<Any?>? {
            val tcs = Task<Any>()
            // Completion happens under the task's lock in this order: mark it complete, store the
            // error, wake threads waiting on the lock, then run queued continuations.
            synchronized(tcs.lock) {
                if (!tcs.complete) {
                    tcs.complete = true
                    tcs.error = error
                    tcs.lock.notifyAll()
                    tcs.runContinuations()
                    return tcs as Task<Any?>
                }
            }
            `Task$$ExternalSyntheticBUOutline0`.m("Cannot set the error on a completed task.")
            return null
        }
        @JvmStatic
        fun forResult(value: Any?): Task<Any?>? {
            // Null and Boolean values reuse shared prebuilt tasks, so forResult(true) called twice
            // returns the same TASK_TRUE instance. Any other value gets a new task completed with
            // it.
            if (value == null) {
                return Task.TASK_NULL as Task<Any?>
            }
            if (value is Boolean) {
                return (if (value) Task.TASK_TRUE else Task.TASK_FALSE) as Task<Any?>
            }
            val tcs = Task<Any>()
            if (tcs.trySetResult(value)) {
                return tcs as Task<Any?>
            }
            `Task$$ExternalSyntheticBUOutline0`.m("Cannot set the result of a completed task.")
            return null
        }
        @JvmStatic
        fun fromContentRangeHeader(contentRangeHeader: String?): BytesRange? {
            if (contentRangeHeader == null) {
                return null
            }
            // A failed checkArgument and a number-parse error both land in the catch, because
            // NumberFormatException is an IllegalArgumentException. Either way the error is
            // rethrown with the raw header in the message, formatted with a null locale.
            try {
                // Expects exactly four parts: "bytes", start, end and total. Example: parts bytes,
                // 0, 99, 200 give BytesRange(0, 99). Parts bytes, 100, 199, 200 give an end of
                // Int.MAX_VALUE, because 199 reaches totalLength - 1.
                val bytesContentRanges = BytesRange.headerParsingRegEx.split(contentRangeHeader)
                val numberContentRanges = bytesContentRanges.size
                Objects.checkArgument(numberContentRanges == 4)
                Objects.checkArgument(bytesContentRanges[0] == "bytes")
                val start = bytesContentRanges[1].toInt()
                val end = bytesContentRanges[2].toInt()
                val totalLength = bytesContentRanges[3].toInt()
                // End must exceed start and total must exceed end, so a single-byte range such as
                // 5-5 is rejected.
                Objects.checkArgument(end > start)
                Objects.checkArgument(totalLength > end)

                val toValueInclusive = if (end >= totalLength - 1) {
                    Int.MAX_VALUE // [from, infinity)
                } else {
                    end // [from, to]
                }
                return BytesRange(start, toValueInclusive)
            } catch (e: IllegalArgumentException) {
                throw IllegalArgumentException(
                    String.format(
                        null as Locale?,
                        "Invalid Content-Range header value: \"%s\"",
                        contentRangeHeader),
                    e)
            }
        }
        @JvmStatic
        fun fromString(value: String): BorderStyle? {
            // Lowercasing with Locale.ROOT makes the match case-insensitive and independent of the
            // device locale, so "DASHED" maps to DASHED. Any other word yields null.
            when (value.lowercase(Locale.ROOT)) {
                "solid" -> return BorderStyle.SOLID
                "dotted" -> return BorderStyle.DOTTED
                "dashed" -> return BorderStyle.DASHED
                else -> return null
            }
        }
        @JvmStatic
        fun getBitmapCacheKey(request: ImageRequest): BitmapMemoryCacheKey {
            // The two trailing nulls leave out postprocessor data. This key therefore matches only
            // unprocessed bitmaps with the same URI, resize, rotation and decode options.
            val uriString = request.mSourceUri.toString()
            return BitmapMemoryCacheKey(
                uriString,
                request.mResizeOptions,
                request.mRotationOptions,
                request.mImageDecodeOptions,
                null,
                null)
        }
        @JvmStatic
        fun getEncodedCacheKey(request: ImageRequest, resolvedUri: Uri): SimpleCacheKey {
            // Only the resolved URI string forms the key, not the request's resize or decode
            // options. Every request that resolves to the same URI therefore shares one encoded
            // entry.
            return SimpleCacheKey(resolvedUri.toString())
        }

        @JvmStatic
        fun getPostprocessedBitmapCacheKey(request: ImageRequest): BitmapMemoryCacheKey {
            var postprocessorCacheKey: CacheKey? = null
            var postprocessorName: String? = null
            val postprocessor: Postprocessor? = request.mPostprocessor
            // With a postprocessor, both its cache key and its class name go into the key, so the
            // same image under different postprocessors is cached separately. Without one, both
            // stay null and the key equals getBitmapCacheKey's.
            if (postprocessor != null) {
                postprocessorCacheKey = postprocessor.postprocessorCacheKey
                postprocessorName = postprocessor.javaClass.name
            }
            val uriString = request.mSourceUri.toString()
            return BitmapMemoryCacheKey(
                uriString,
                request.mResizeOptions,
                request.mRotationOptions,
                request.mImageDecodeOptions,
                postprocessorCacheKey,
                postprocessorName)
        }
    }

    override fun clear() {}

    override fun delete(key: Key?) {}

    override fun destroy() {}

    /**
     * Every lookup misses, because put, delete and clear store nothing, so this disk cache never
     * returns a file.
     */
    override fun get(key: Key?): File? = null

    fun isPrecomputedText(text: CharSequence): Boolean = false
}
