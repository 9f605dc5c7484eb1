/*
 * Stand-in for androidx.media3.inspector.frame.FrameExtractor (media3-inspector-frame, which no
 * registry here serves), with only the members the seek preview calls. It really reads the media
 * through the MediaSource.Factory it is given (extractor, seek map, seek parameters, data source),
 * and a frame's time is the real presentation time of the sync sample the seek lands on. The
 * picture itself is not decoded (that needs a device decoder and GL): it is a plain grey bitmap
 * of the size that the Presentation effects give for the video's size.
 */
package androidx.media3.inspector.frame

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.HandlerThread
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.Effect
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Timeline
import androidx.media3.common.util.Size
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
import androidx.media3.decoder.DecoderInputBuffer
import androidx.media3.effect.Presentation
import androidx.media3.exoplayer.FormatHolder
import androidx.media3.exoplayer.LoadingInfo
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaPeriod
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.SampleStream
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.trackselection.FixedTrackSelection
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.exoplayer.upstream.DefaultAllocator
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import java.io.EOFException

/** Extracts frames of one media item, one request at a time, on a thread of its own. */
@OptIn(UnstableApi::class)
class FrameExtractor private constructor(
    private val context: Context,
    private val mediaItem: MediaItem,
    private val seekParameters: SeekParameters,
    private val effects: List<Effect>,
    private val mediaSourceFactory: MediaSource.Factory,
) {
    /** A frame and its presentation time. */
    class Frame(val presentationTimeMs: Long, val bitmap: Bitmap)

    class Builder(private val context: Context, private val mediaItem: MediaItem) {
        private var seekParameters = SeekParameters.DEFAULT
        private var effects: List<Effect> = emptyList()
        private var mediaSourceFactory: MediaSource.Factory? = null

        fun setSeekParameters(seekParameters: SeekParameters) = apply { this.seekParameters = seekParameters }
        fun setEffects(effects: List<Effect>) = apply { this.effects = effects }
        fun setMediaSourceFactory(factory: MediaSource.Factory) = apply { mediaSourceFactory = factory }
        fun build() = FrameExtractor(context, mediaItem, seekParameters, effects,
            mediaSourceFactory ?: DefaultMediaSourceFactory(context))
    }

    private val thread = HandlerThread("FrameExtractor").apply { start() }
    private val handler = Handler(thread.looper)
    private val caller = MediaSource.MediaSourceCaller { _, timeline -> onTimeline(timeline) }
    private val tickRunnable = Runnable { tick() }
    private val formatHolder = FormatHolder()
    private val buffer = DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_NORMAL)
    // All below is touched on [thread] only.
    private var source: MediaSource? = null
    private var period: MediaPeriod? = null
    private var stream: SampleStream? = null
    private var format: Format? = null
    private var request: SettableFuture<Frame>? = null
    private var requestUs = 0L
    private var seeked = false
    private var prepared = false
    private var released = false

    fun getFrame(positionMs: Long): ListenableFuture<Frame> {
        val future = SettableFuture.create<Frame>()
        handler.post {
            if (released) {
                future.setException(IllegalStateException("closed"))
                return@post
            }
            request?.cancel(false)
            request = future
            requestUs = Util.msToUs(positionMs)
            seeked = false
            tick()
        }
        return future
    }

    fun close() {
        handler.post {
            released = true
            request?.cancel(false)
            request = null
            period?.let { source?.releasePeriod(it) }
            source?.releaseSource(caller)
            thread.quitSafely()
        }
    }

    private fun onTimeline(timeline: Timeline) {
        val created = source
        if (period != null || created == null || timeline.isEmpty) return
        val id = MediaSource.MediaPeriodId(timeline.getUidOfPeriod(0))
        period = created.createPeriod(id, DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE), 0)
            .also { it.prepare(periodCallback, 0) }
    }

    private val periodCallback = object : MediaPeriod.Callback {
        override fun onPrepared(mediaPeriod: MediaPeriod) {
            prepared = true
            val groups = mediaPeriod.trackGroups
            val video = (0 until groups.length)
                .firstOrNull { MimeTypes.isVideo(groups[it].getFormat(0).sampleMimeType) }
            if (video != null) {
                val streams = arrayOfNulls<SampleStream>(1)
                val selections = arrayOf<ExoTrackSelection?>(FixedTrackSelection(groups[video], 0))
                mediaPeriod.selectTracks(selections, BooleanArray(1), streams, BooleanArray(1), 0)
                stream = streams[0]
                format = groups[video].getFormat(0)
            }
            tick()
        }

        override fun onContinueLoadingRequested(source: MediaPeriod) = tick()
    }

    /** Serves the pending request as far as the loaded media allows, polling until it is done. */
    private fun tick() {
        handler.removeCallbacks(tickRunnable)
        val future = request ?: return
        try {
            if (source == null) {
                val created = mediaSourceFactory.createMediaSource(mediaItem)
                source = created
                created.prepareSource(caller, DefaultBandwidthMeter.getSingletonInstance(context).transferListener, PlayerId.UNSET)
            }
            source?.maybeThrowSourceInfoRefreshError()
            val p = period ?: return poll()
            p.continueLoading(LoadingInfo.Builder().setPlaybackPositionUs(requestUs).build())
            val s = stream
            if (s == null) {
                p.maybeThrowPrepareError()
                if (prepared) throw IllegalStateException("no video track")
                return poll()
            }
            if (!seeked) {
                seeked = true
                p.seekToUs(p.getAdjustedSeekPositionUs(requestUs, seekParameters))
            }
            p.readDiscontinuity()
            buffer.clear()
            when (s.readData(formatHolder, buffer, 0)) {
                C.RESULT_FORMAT_READ -> {
                    format = formatHolder.format ?: format
                    return tick()
                }
                C.RESULT_BUFFER_READ -> {
                    if (buffer.isEndOfStream) throw EOFException("no frame at ${requestUs}us")
                    request = null
                    p.discardBuffer(buffer.timeUs, false)
                    future.set(Frame(Util.usToMs(buffer.timeUs), picture()))
                    return
                }
            }
            s.maybeThrowError()
            poll()
        } catch (e: Exception) {
            request = null
            future.setException(e)
        }
    }

    private fun poll() {
        handler.postDelayed(tickRunnable, POLL_MS)
    }

    /** The stand-in picture, sized by the [Presentation] effects. */
    private fun picture(): Bitmap {
        val video = format
        var size = Size(video?.width?.takeIf { it > 0 } ?: 1, video?.height?.takeIf { it > 0 } ?: 1)
        // Only the Presentation effects are used here, and only to size the grey picture; any
        // other effect in the list is ignored. The library instead applies every effect to the
        // decoded frame.
        for (effect in effects) if (effect is Presentation) size = effect.configure(size.width, size.height)
        return Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888)
            .apply { eraseColor(STAND_IN_GREY) }
    }

    private companion object {
        const val POLL_MS = 20L
        const val STAND_IN_GREY = 0xFF808080.toInt()
    }
}
