/*
 * Holds process-wide counters for the Dolby Vision Profile 7 to 8.1 conversion path. Callers mark
 * a playback active, record codec rewrites, converted and failed RPUs and Enhancement-Layer NAL
 * sizes, then read them back through summary, felMode and felFallbackEngaged. The EL sizes drive a
 * one-time FEL/MEL classification that can latch felFallbackActive. Because the object is a
 * singleton, reset must run between playbacks, or counts and the FEL latch carry over.
 */
package com.melronor.android.player

import android.util.Log
import java.util.concurrent.atomic.AtomicLong

/**
 * Per-playback counters for the Dolby Vision Profile 7 → 8.1 in-place RPU
 * conversion path. Uses [AtomicLong] / `@Volatile` scalars; these are
 * diagnostics only.
 */
object DvConversionStats {
    private const val TAG = "MelroNorDvConvert"

    private val rpusConverted = AtomicLong(0L)
    private val rpusFailed = AtomicLong(0L)
    private val codecRewrites = AtomicLong(0L)
    /**
     * Keeps its last non-null value when later rewrites pass a null source profile.
     */
    @Volatile private var lastSourceProfile: Int? = null
    @Volatile private var lastMode: Int = 0
    @Volatile private var active: Boolean = false

    // FEL-vs-MEL classification: once enough Enhancement-Layer NALs have been
    // seen, an average size above the threshold is classified as FEL and the
    // HDR10 fallback (RPU+EL dropped) is engaged.
    private const val FEL_MIN_AVG_EL_BYTES = 64.0
    private const val FEL_CLASSIFY_AFTER_EL_NALS = 6L
    private val elNalCount = AtomicLong(0L)
    private val elNalBytes = AtomicLong(0L)
    @Volatile private var felFallbackActive: Boolean = false

    /** True once [recordElNal] has observed enough samples and classified
     * the stream as Full Enhancement Layer. */
    fun felFallbackEngaged(): Boolean = felFallbackActive

    /** Returns "unknown" until [FEL_CLASSIFY_AFTER_EL_NALS] EL samples have been
     * observed, then "FEL" if their average size exceeds [FEL_MIN_AVG_EL_BYTES],
     * "MEL" otherwise. */
    fun felMode(): String {
        val count = elNalCount.get()
        return when {
            // The result stays unknown below six samples. Six NALs totalling 600 bytes average 100
            // and give FEL, while 384 bytes average exactly 64 and give MEL, because the
            // comparison is strict.
            count < FEL_CLASSIFY_AFTER_EL_NALS -> "unknown"
            elNalBytes.get().toDouble() / count > FEL_MIN_AVG_EL_BYTES -> "FEL"
            else -> "MEL"
        }
    }

    /** Marks a DV-converted playback as active so [summary] emits the counters. */
    fun markActive() {
        active = true
    }

    /** Records a codec rewrite. [sourceProfile] is the original DV profile, or
     * null if it couldn't be read; [mode] is kept for the diagnostic log line. */
    fun recordCodecRewrite(sourceProfile: Int?, mode: Int) {
        codecRewrites.incrementAndGet()
        if (sourceProfile != null) lastSourceProfile = sourceProfile
        lastMode = mode
    }

    /** Records an RPU converted in place. */
    fun recordConverted() {
        rpusConverted.incrementAndGet()
    }

    /** Accumulates Enhancement-Layer NAL sizes; after
     * [FEL_CLASSIFY_AFTER_EL_NALS] samples, if the average EL NAL size exceeds
     * [FEL_MIN_AVG_EL_BYTES], the FEL fallback is engaged. */
    fun recordElNal(nalSize: Int) {
        // Once FEL is latched, or the six-sample quota is reached, further NALs are ignored, so
        // the classification uses only the first six EL NALs.
        if (felFallbackActive) return
        if (elNalCount.get() >= FEL_CLASSIFY_AFTER_EL_NALS) return
        elNalCount.incrementAndGet()
        elNalBytes.addAndGet(nalSize.toLong())
        // Classification runs once, on the call that brings the count to the quota, so an MEL
        // outcome is never re-evaluated.
        if (elNalCount.get() >= FEL_CLASSIFY_AFTER_EL_NALS) {
            val avg = elNalBytes.get().toDouble() / elNalCount.get().toDouble()
            if (avg > FEL_MIN_AVG_EL_BYTES) {
                felFallbackActive = true
                Log.w(TAG, "FEL detected (avg EL ${avg.toLong()}B) → HDR10 fallback engaged: dropping RPU+EL")
            }
        }
    }

    /** Records a failed RPU conversion. */
    fun recordFailed() {
        rpusFailed.incrementAndGet()
    }

    /** Clears all counters so per-file counters don't bleed across plays. */
    fun reset() {
        rpusConverted.set(0L)
        rpusFailed.set(0L)
        codecRewrites.set(0L)
        lastSourceProfile = null
        lastMode = 0
        active = false
        elNalCount.set(0L)
        elNalBytes.set(0L)
        // Clearing the latch lets the next file be classified from scratch.
        felFallbackActive = false
    }

    /** Short human-readable summary for overlays / debug dumps. */
    fun summary(): String = buildString {
        append("DvConversion: active=").append(active)
        // Counters are printed only while active, so an inactive play yields just "active=false".
        if (active) {
            append(" converted=").append(rpusConverted.get())
            append(" failed=").append(rpusFailed.get())
            append(" rewrites=").append(codecRewrites.get())
            append(" sourceProfile=").append(lastSourceProfile ?: "-")
            append(" mode=").append(lastMode)
            append(" fel=").append(felMode())
        }
    }
}
