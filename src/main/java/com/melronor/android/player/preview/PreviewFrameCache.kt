package com.melronor.android.player.preview

import kotlin.math.abs

/**
 * RAM cache of converted preview frames keyed by their real presentation pts (ms), not the
 * requested time. Over [capacity] the least recently used entry is evicted ([onEvict] is called
 * with its value).
 */
class PreviewFrameCache<T>(
    private val capacity: Int = PHONE_CAPACITY,
    private val onEvict: (T) -> Unit = {},
) {
    // access-ordered LRU of pts → frame
    private val entries = LinkedHashMap<Long, T>(capacity * 2, 0.75f, true)

    fun put(ptsMs: Long, value: T) {
        val old = entries.put(ptsMs, value)
        // Replacing a key evicts the old value, unless the same instance is stored again, which
        // would otherwise release a live frame.
        if (old != null && old !== value) onEvict(old)
        while (entries.size > capacity) {
            // With accessOrder true the first entry is the least recently used. exact() and
            // nearest() count as uses, but key iteration does not.
            val eldest = entries.entries.iterator().next()
            entries.remove(eldest.key)
            onEvict(eldest.value)
        }
    }

    fun exact(ptsMs: Long): T? = entries[ptsMs]

    /** requestedMs → pts it actually resolved to. */
    private val resolved = LinkedHashMap<Long, Long>()

    /** Entry whose pts is closest to [positionMs], if within [maxDistanceMs]. */
    fun nearest(positionMs: Long, maxDistanceMs: Long): T? {
        var best: Long? = null
        var bestDist = Long.MAX_VALUE
        for (pts in entries.keys) {
            val d = abs(pts - positionMs)
            // On equal distance the earlier key in access order wins. This scan is linear in the
            // cache size.
            if (d < bestDist) { best = pts; bestDist = d }
        }
        return if (best != null && bestDist <= maxDistanceMs) entries[best] else null
    }

    fun rememberRequest(requestedMs: Long, resolvedPtsMs: Long) {
        // resolved keeps insertion order, so re-remembering an existing request keeps its old
        // position for trimming.
        resolved[requestedMs] = resolvedPtsMs
        // bounded to twice the entry capacity, oldest mapping dropped first
        while (resolved.size > capacity * 2) resolved.remove(resolved.keys.first())
    }

    /** [positionMs] is within [toleranceMs] of a cached frame key, or inside a remembered
     * request→resolved span (widened by [toleranceMs]) whose resolved frame is still cached. */
    fun covers(positionMs: Long, toleranceMs: Long): Boolean {
        for (pts in entries.keys) {
            if (abs(pts - positionMs) <= toleranceMs) return true
        }
        for ((requestedMs, resolvedPtsMs) in resolved) {
            // Spans whose frame has been evicted are skipped but stay in the map until they are
            // trimmed.
            if (!entries.containsKey(resolvedPtsMs)) continue
            val lo = minOf(requestedMs, resolvedPtsMs) - toleranceMs
            val hi = maxOf(requestedMs, resolvedPtsMs) + toleranceMs
            if (positionMs in lo..hi) return true
        }
        return false
    }

    val size: Int get() = entries.size

    fun clear() {
        // Values are copied before clearing, so onEvict runs on a consistent, empty cache.
        val all = entries.values.toList()
        entries.clear()
        resolved.clear()
        all.forEach(onEvict)
    }

    companion object {
        /** Default entry capacity. */
        const val PHONE_CAPACITY = 60

        /** Nearest-match tolerance: a twentieth of the duration, at least 30 s. */
        fun nearestCapMs(durationMs: Long): Long = maxOf(30_000L, durationMs.coerceAtLeast(0L) / 20L)
    }
}
