/*
 * Admits a log line unless the same text was admitted within repeatMs or windowMs already holds
 * maxPerWindow admissions.
 */
package com.melronor.android.player

import kotlin.collections.ArrayDeque

/**
 * Two-floor log governor: no more than [maxPerWindow] records per [windowMs]
 * overall, and no line identical to one logged within the last [repeatMs].
 */
class LogThrottle(
    private val maxPerWindow: Int = 20,
    private val windowMs: Long = 10_000,
    private val repeatMs: Long = 5_000,
) {
    private val sentAt = ArrayDeque<Long>()
    private val lastByText = LinkedHashMap<String, Long>()

    @Synchronized
    fun admit(text: String, nowMs: Long): Boolean {
        val previous = lastByText[text]
        // Refused copies leave the stored time unchanged, so repeats count from the last admitted
        // copy.
        if (previous != null && nowMs - previous < repeatMs) return false
        while (sentAt.isNotEmpty() && nowMs - sentAt.first() >= windowMs) sentAt.removeFirst()
        if (sentAt.size >= maxPerWindow) return false
        sentAt.addLast(nowMs)
        lastByText[text] = nowMs
        // Caps remembered texts at 64 by evicting the earliest-inserted key; updating an existing
        // key keeps its place.
        if (lastByText.size > 64) lastByText.remove(lastByText.keys.first())
        return true
    }
}
