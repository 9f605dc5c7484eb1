/*
 * Replacement for the app's patched media3 Matroska extractor, which no registry serves: for now the
 * two metadata entries that the patched extractor puts on text tracks' formats.
 */
package androidx.media3.extractor.mkv

import androidx.media3.common.Metadata

class FlowVidMatroskaExtractor {
    /** The Matroska statistics tags of a subtitle track (NUMBER_OF_FRAMES, DURATION), as written. */
    class SubtitleStatsMetadata(val frames: String?, val duration: String?) : Metadata.Entry

    /** The cues a subtitle track holds: their count, start times and durations in milliseconds. */
    class SubtitleCueCountMetadata(
        val cueCount: Int?,
        val startsMs: IntArray?,
        val durationsMs: IntArray?,
    ) : Metadata.Entry
}
