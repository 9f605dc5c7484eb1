/*
 * Builds the player's buffering profile and turns it into a load control. Buffer durations are
 * fixed, and the byte target is sized from the maximum heap. The result is a DefaultLoadControl
 * wrapped in HeapGuardedLoadControl, with a reserve computed from the same heap figure.
 */
package com.melronor.android.player

import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.LoadControl
import kotlin.math.min

private const val MB = 1 shl 20

const val MOBILE_TARGET_BUFFER_BYTES = 100 * MB

private const val MIN_TARGET_BUFFER_BYTES = 32 * MB

private const val ROOMY_HEAP_BYTES = 512L * MB

private const val ROOMY_TARGET_BYTES = 256 * MB

private const val LOW_RAM_TARGET_CAP_BYTES = 48 * MB

private const val EXO_DISK_CACHE_MIN_BYTES = 32L * MB

private const val EXO_DISK_CACHE_MAX_BYTES = 512L * MB

/** The buffer durations and byte target that feed [DefaultLoadControl.Builder]. */
data class MobileLoadControlProfile(
    val minBufferMs: Int,
    val maxBufferMs: Int,
    val bufferForPlaybackMs: Int,
    val bufferForPlaybackAfterRebufferMs: Int,
    val targetBufferBytes: Int,
)

fun buildMobileLoadControlProfile(
    heapMaxBytes: Long = Runtime.getRuntime().maxMemory(),
    isLowRamDevice: Boolean = false,
): MobileLoadControlProfile =
    MobileLoadControlProfile(
        minBufferMs = 180_000,
        maxBufferMs = 180_000,
        bufferForPlaybackMs = 6_000,
        bufferForPlaybackAfterRebufferMs = 10_000,
        targetBufferBytes = mobileTargetBufferBytes(heapMaxBytes, isLowRamDevice),
    )

fun mobileTargetBufferBytes(
    heapMaxBytes: Long,
    isLowRamDevice: Boolean,
): Int {
    // Example: a 1024 MB heap takes the roomy branch, giving min(256 MB, 512 MB) = 256 MB, while a
    // 192 MB heap gives min(100 MB, 76.8 MB) = 76.8 MB. A low-RAM device is then capped at 48 MB,
    // and the 32 MB floor comes last, so it wins even over that cap or a zero heap.
    val heap = heapMaxBytes.coerceAtLeast(0)
    val raw =
        if (heap >= ROOMY_HEAP_BYTES) {
            min(ROOMY_TARGET_BYTES.toLong(), heap / 2)
        } else {
            min(MOBILE_TARGET_BUFFER_BYTES.toLong(), (heap * 2) / 5)
        }.toInt()
    val capped = if (isLowRamDevice) min(raw, LOW_RAM_TARGET_CAP_BYTES) else raw
    return capped.coerceAtLeast(MIN_TARGET_BUFFER_BYTES)
}

/**
 * A tenth of usable space, clamped: 2 GB free gives about 205 MB, 100 MB free still gives 32 MB,
 * and 10 GB free stops at 512 MB.
 */
fun exoDiskCacheBytes(usableSpaceBytes: Long): Long =
    (usableSpaceBytes.coerceAtLeast(0) / 10)
        .coerceIn(EXO_DISK_CACHE_MIN_BYTES, EXO_DISK_CACHE_MAX_BYTES)

/**
 * No back buffer is kept, and because time is not prioritised, reaching the byte target stops
 * loading even before 180 s is buffered.
 */
fun MobileLoadControlProfile.toDefaultLoadControl(): DefaultLoadControl =
    DefaultLoadControl
        .Builder()
        .setTargetBufferBytes(targetBufferBytes)
        .setBufferDurationsMs(
            minBufferMs,
            maxBufferMs,
            bufferForPlaybackMs,
            bufferForPlaybackAfterRebufferMs,
        ).setBackBuffer(0, /* retainBackBufferFromKeyframe= */ false)
        .setPrioritizeTimeOverSizeThresholds(false)
        .build()

fun MobileLoadControlProfile.toLoadControl(
    heapMaxBytes: Long = Runtime.getRuntime().maxMemory(),
): LoadControl =
    HeapGuardedLoadControl(
        toDefaultLoadControl(),
        HeapGuardedLoadControl.reserveFor(heapMaxBytes),
    )
