/*
 * Wraps a media3 LoadControl so that buffering also depends on free JVM heap.
 * shouldContinueLoading and shouldContinuePreloading combine the delegate's answer with headroom
 * from a HeapReader compared against reserveBytes; every other call, the allocator included, goes
 * straight to the delegate. Under a 2 s buffered floor, loading needs only half the reserve and
 * ignores the delegate, and those moments are logged at most once every 2 s. reserveFor derives a
 * reserve size from the maximum heap, and any lambda can stand in for RuntimeHeapReader.
 */
package com.melronor.android.player

import android.util.Log
import androidx.annotation.OptIn
import androidx.media3.common.Timeline
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.LoadControl
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.TrackGroupArray
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.upstream.Allocator

/**
 * Wraps a [LoadControl] with a *heap* ceiling: loading is gated on *live*
 * heap headroom (maxMemory - used).
 *
 * The allocator and all other calls are forwarded to the delegate; only
 * loading and preloading are gated.
 */
@OptIn(UnstableApi::class)
class HeapGuardedLoadControl(
    private val delegate: LoadControl,
    private val reserveBytes: Long,
    private val heap: HeapReader = RuntimeHeapReader,
) : LoadControl {

    /** Reads current heap headroom. */
    fun interface HeapReader {
        fun headroomBytes(): Long
    }

    object RuntimeHeapReader : HeapReader {
        /**
         * Example: maxMemory 512 MiB, totalMemory 300 MiB, freeMemory 100 MiB gives 200 MiB used
         * and 312 MiB headroom; memory the heap has not yet grown into counts as free.
         */
        override fun headroomBytes(): Long {
            val rt = Runtime.getRuntime()
            // rt.maxMemory() is this process's own JVM cap under Android,
            // not system total RAM.
            return rt.maxMemory() - (rt.totalMemory() - rt.freeMemory())
        }
    }

    // rate-limited "starved" diagnostic (see logStarved)
    private var lastStarvedLogMs = 0L

    /**
     * Buffers still come from the delegate's allocator; only the decision to load is gated here.
     */
    override fun getAllocator(playerId: PlayerId): Allocator =
        delegate.getAllocator(playerId)

    override fun getBackBufferDurationUs(playerId: PlayerId): Long =
        delegate.getBackBufferDurationUs(playerId)

    override fun onPrepared(playerId: PlayerId) = delegate.onPrepared(playerId)

    override fun onReleased(playerId: PlayerId) = delegate.onReleased(playerId)

    override fun onStopped(playerId: PlayerId) = delegate.onStopped(playerId)

    override fun onTracksSelected(
        parameters: LoadControl.Parameters,
        trackGroups: TrackGroupArray,
        trackSelections: Array<ExoTrackSelection?>,
    ) = delegate.onTracksSelected(parameters, trackGroups, trackSelections)

    override fun retainBackBufferFromKeyframe(playerId: PlayerId): Boolean =
        delegate.retainBackBufferFromKeyframe(playerId)

    /**
     * With a 96 MiB reserve: 1.5 s ahead and 60 MiB free loads (60 ≥ 48) even if the delegate says
     * no; 1.5 s ahead and 40 MiB free does not. At 3 s ahead both the delegate and the full 96 MiB
     * are needed.
     */
    override fun shouldContinueLoading(parameters: LoadControl.Parameters): Boolean {
        val wantsMore = delegate.shouldContinueLoading(parameters)
        val headroom = heap.headroomBytes()
        val aheadUs = parameters.bufferedDurationUs
        if (aheadUs < STARVATION_FLOOR_US) {
            // Below the runway floor: load whenever half the reserve is free,
            // whatever the delegate wants.
            val load = headroom >= reserveBytes / 2
            // Logs whenever the normal rule would refuse, both when the half reserve still lets
            // loading go ahead and when it does not.
            if (!(wantsMore && headroom >= reserveBytes)) {
                logStarved(aheadUs, wantsMore, headroom, load)
            }
            return load
        }
        return wantsMore && headroom >= reserveBytes
    }

    /**
     * Rate-limited (max one per 2 s) "why isn't it loading" dump, always-on.
     * Fires while media AHEAD is below [STARVATION_FLOOR_US] and either the
     * delegate or the full heap reserve would hold loading.
     */
    private fun logStarved(
        aheadUs: Long,
        delegateWants: Boolean,
        headroom: Long,
        load: Boolean,
    ) {
        // lastStarvedLogMs starts at 0, so the first starved call always logs.
        val now = System.currentTimeMillis()
        if (now - lastStarvedLogMs < 2000) return
        lastStarvedLogMs = now
        // A failure inside logging is swallowed, so it cannot change or break the load decision.
        runCatching {
            Log.w(
                "MelroNorLoadControl",
                "starved ahead=${aheadUs / 1000}ms targetWants=$delegateWants " +
                    "headroom=${headroom / MB}MB reserve=${reserveBytes / MB}MB -> load=$load",
            )
        }
    }

    /**
     * Preloading has no starvation floor: it always needs the delegate's consent and the full
     * reserve.
     */
    override fun shouldContinuePreloading(
        playerId: PlayerId,
        timeline: Timeline,
        mediaPeriodId: MediaSource.MediaPeriodId,
        bufferedDurationUs: Long,
    ): Boolean {
        // Forward to the delegate and enforce the heap floor.
        return (
            delegate.shouldContinuePreloading(
                playerId,
                timeline,
                mediaPeriodId,
                bufferedDurationUs,
            ) && heap.headroomBytes() >= reserveBytes
        )
    }

    /**
     * Starting playback is not heap-gated; only buffering is.
     */
    override fun shouldStartPlayback(parameters: LoadControl.Parameters): Boolean =
        delegate.shouldStartPlayback(parameters)

    /**
     * Examples of reserveFor: a 1 GiB heap reserves 1 GiB / 5 (about 204.8 MiB); a 256 MiB heap
     * reserves 256 / 8 = 32 MiB.
     */
    companion object {
        private const val MB = 1024L * 1024L
        // media-AHEAD runway below which shouldContinueLoading only needs
        // half the reserve free to keep loading.
        const val STARVATION_FLOOR_US = 2_000_000L

        /**
         * Reserve a fifth of the heap (at least 96 MiB) on heaps of 512 MiB
         * or more, and an eighth of the heap on smaller ones.
         */
        fun reserveFor(maxHeapBytes: Long): Long =
            if (maxHeapBytes >= 512L * MB) maxOf(96L * MB, maxHeapBytes / 5)
            else maxHeapBytes / 8
    }
}
