/*
 * Measures download throughput with a ring of one-second buckets spanning windowMs, and records
 * when the first and last bytes arrived. add stamps bytes against a clock the caller supplies, and
 * the read methods share that state under the object's lock. reset clears everything for a new
 * load.
 */
package com.melronor.android.player

/** Download rate over a sliding window, kept in one-second buckets. */
class ByteRateMeter(private val windowMs: Long = 10_000) {
    /**
     * windowMs is truncated to whole seconds, so the default 10000 gives 10 buckets.
     */
    private val seconds = (windowMs / 1000).toInt()
    private val buckets = LongArray(seconds)
    private val bucketSecond = LongArray(seconds) { -1L }
    private var lastByteAtMs = -1L
    private var firstByteAtMs = -1L

    @Synchronized
    fun add(bytes: Long, nowMs: Long) {
        if (bytes <= 0) return // non-positive counts carry no payload
        if (firstByteAtMs < 0) firstByteAtMs = nowMs
        val second = nowMs / 1000
        val slot = (second % seconds).toInt()
        // A slot reused from an older second is zeroed first. With 10 slots, second 23 lands in
        // slot 3 and discards the count for second 13.
        if (bucketSecond[slot] != second) { bucketSecond[slot] = second; buckets[slot] = 0 }
        buckets[slot] += bytes
        lastByteAtMs = nowMs
    }

    @Synchronized
    fun bytesPerSecond(nowMs: Long): Long {
        val now = nowMs / 1000
        var sum = 0L
        for (i in 0 until seconds) {
            val s = bucketSecond[i]
            // Only slots stamped within the last `seconds` seconds, up to now, count. Stale slots
            // and unused -1 slots drop out.
            if (s > now - seconds && s <= now) sum += buckets[i]
        }
        // The sum is divided by the full window, so 5,000,000 bytes in a 10 s window gives 500,000
        // B/s, even while the current second is partial.
        return sum * 1000 / windowMs
    }

    /** Time from loadStartedAtMs to the first byte, or null when no byte arrived since then. */
    @Synchronized
    fun firstByteMs(loadStartedAtMs: Long): Long? {
        val at = firstByteAtMs
        // firstByteAtMs is set once per reset, so a load that started after that byte returns
        // null.
        return if (at < 0 || at < loadStartedAtMs) null else at - loadStartedAtMs
    }

    /** Milliseconds since the last byte, or null before any byte arrived. */
    @Synchronized
    fun lastByteAgoMs(nowMs: Long): Long? =
        if (lastByteAtMs < 0) null else (nowMs - lastByteAtMs).coerceAtLeast(0L)

    @Synchronized
    fun reset() {
        buckets.fill(0); bucketSecond.fill(-1L); lastByteAtMs = -1L; firstByteAtMs = -1L
    }
}
