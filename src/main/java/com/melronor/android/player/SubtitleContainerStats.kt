/*
 * Pulls subtitle statistics out of a Media3 Metadata by scanning its entries in order and
 * returning data from the first entry of the wanted type. A null Metadata or no matching entry
 * gives null.
 */
package com.melronor.android.player

import androidx.media3.common.Metadata
import androidx.media3.common.util.UnstableApi
import androidx.media3.extractor.mkv.FlowVidMatroskaExtractor.SubtitleCueCountMetadata
import androidx.media3.extractor.mkv.FlowVidMatroskaExtractor.SubtitleStatsMetadata

@UnstableApi
object SubtitleContainerStats {
    @OptIn(androidx.media3.common.util.UnstableApi::class)
    fun find(metadata: Metadata?): SubtitleStatsMetadata? {
        metadata ?: return null
        for (index in 0 until metadata.length()) {
            val entry = metadata.get(index) as? SubtitleStatsMetadata ?: continue
            return entry
        }
        return null
    }

    @OptIn(androidx.media3.common.util.UnstableApi::class)
    fun cueCount(metadata: Metadata?): Int? {
        metadata ?: return null
        for (index in 0 until metadata.length()) {
            val entry = metadata.get(index) as? SubtitleCueCountMetadata ?: continue
            // Entries with a null cueCount are skipped, so a later entry can still supply the
            // count.
            entry.cueCount?.let { return it }
        }
        return null
    }

    class CueTimes(val startsMs: IntArray, val durationsMs: IntArray?)

    @OptIn(androidx.media3.common.util.UnstableApi::class)
    fun cueTimes(metadata: Metadata?): CueTimes? {
        metadata ?: return null
        for (index in 0 until metadata.length()) {
            val entry = metadata.get(index) as? SubtitleCueCountMetadata ?: continue
            val starts = entry.startsMs
            // Only the start times decide the match, and the durations are passed along even when
            // null.
            if (starts != null && starts.isNotEmpty()) return CueTimes(starts, entry.durationsMs)
        }
        return null
    }
}
