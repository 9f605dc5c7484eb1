/*
 * Stand-in for the app's patched media3 Matroska extractor, which no registry serves: media3's
 * MatroskaExtractor does the extraction, and this subclass also reads the file's statistics tags
 * (NUMBER_OF_FRAMES, DURATION) and its cue index (CueTime, CueTrack, CueDuration), and puts them
 * on the text tracks' formats as the two metadata entries below. They are published before the
 * seek map goes out, so the player's track groups carry them when the cues or tags come first.
 */
package androidx.media3.extractor.mkv

import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.Metadata
import androidx.media3.common.util.UnstableApi
import androidx.media3.extractor.text.SubtitleParser

@OptIn(UnstableApi::class)
class FlowVidMatroskaExtractor(subtitleParserFactory: SubtitleParser.Factory, flags: Int) :
    MatroskaExtractor(subtitleParserFactory, flags) {

    /** The Matroska statistics tags of a subtitle track (NUMBER_OF_FRAMES, DURATION), as written. */
    class SubtitleStatsMetadata(val frames: String?, val duration: String?) : Metadata.Entry

    /** The cues a subtitle track holds: their count, start times and durations in milliseconds. */
    class SubtitleCueCountMetadata(
        val cueCount: Int?,
        val startsMs: IntArray?,
        val durationsMs: IntArray?,
    ) : Metadata.Entry

    private class CueEntry(val track: Int, val startMs: Int, val durationMs: Int?)

    private var timecodeScale = 1_000_000L
    private val tracksByNumber = LinkedHashMap<Int, Track>()
    private val cues = ArrayList<CueEntry>()
    private var cueTime = 0L
    private var cueTrack = -1
    private var cueDuration: Long? = null
    /** Tag values by track UID, then tag name. */
    private val tags = HashMap<Long, HashMap<String, String>>()
    private val tagTrackUids = ArrayList<Long>()
    private var tagName: String? = null
    private var tagString: String? = null
    private val published = HashMap<Int, String>()

    override fun getElementType(id: Int): Int {
        val type = super.getElementType(id)
        if (type != EbmlProcessor.ELEMENT_TYPE_UNKNOWN) return type
        return when (id) {
            ID_TAGS, ID_TAG, ID_TARGETS, ID_SIMPLE_TAG -> EbmlProcessor.ELEMENT_TYPE_MASTER
            ID_TAG_TRACK_UID, ID_CUE_DURATION -> EbmlProcessor.ELEMENT_TYPE_UNSIGNED_INT
            ID_TAG_NAME, ID_TAG_STRING -> EbmlProcessor.ELEMENT_TYPE_STRING
            else -> type
        }
    }

    override fun isLevel1Element(id: Int): Boolean = id == ID_TAGS || super.isLevel1Element(id)

    override fun startMasterElement(id: Int, contentPosition: Long, contentSize: Long) {
        when (id) {
            ID_CUES -> cues.clear()
            ID_CUE_POINT -> cueTime = 0L
            ID_CUE_TRACK_POSITIONS -> {
                cueTrack = -1
                cueDuration = null
            }
            ID_TAG -> tagTrackUids.clear()
            ID_SIMPLE_TAG -> {
                tagName = null
                tagString = null
            }
        }
        super.startMasterElement(id, contentPosition, contentSize)
    }

    override fun endMasterElement(id: Int) {
        when (id) {
            ID_TRACK_ENTRY -> {
                val track = getCurrentTrack(id)
                super.endMasterElement(id)
                tracksByNumber[track.number] = track
                return
            }
            ID_CUE_TRACK_POSITIONS -> if (cueTrack >= 0) {
                cues += CueEntry(cueTrack, toMs(cueTime), cueDuration?.let(::toMs))
            }
            ID_SIMPLE_TAG -> {
                val name = tagName
                val value = tagString
                if (name != null && value != null) {
                    for (uid in tagTrackUids) tags.getOrPut(uid) { HashMap() }[name] = value
                }
            }
            // Before the seek map goes out: the player prepares its track groups on it.
            ID_CUES, ID_TAGS -> publish()
        }
        super.endMasterElement(id)
        if (id == ID_TRACKS) publish()
    }

    override fun integerElement(id: Int, value: Long) {
        when (id) {
            ID_TIMECODE_SCALE -> timecodeScale = value
            ID_CUE_TIME -> cueTime = value
            ID_CUE_TRACK -> cueTrack = value.toInt()
            ID_CUE_DURATION -> cueDuration = value
            ID_TAG_TRACK_UID -> tagTrackUids += value
        }
        super.integerElement(id, value)
    }

    override fun stringElement(id: Int, value: String) {
        when (id) {
            ID_TAG_NAME -> tagName = value
            ID_TAG_STRING -> tagString = value
            else -> super.stringElement(id, value)
        }
    }

    private fun toMs(timecode: Long): Int = (timecode * timecodeScale / 1_000_000L).toInt()

    /** Puts what is known so far on each text track whose format is out, when it changed. */
    private fun publish() {
        for ((number, track) in tracksByNumber) {
            val output = track.output ?: continue
            val format = track.format ?: continue
            if (track.type != C.TRACK_TYPE_TEXT) continue
            val entries = ArrayList<Metadata.Entry>()
            tags[track.uid]?.let { trackTags ->
                val frames = trackTags[TAG_FRAMES]
                val duration = trackTags[TAG_DURATION]
                if (frames != null || duration != null) entries += SubtitleStatsMetadata(frames, duration)
            }
            val trackCues = cues.filter { it.track == number }.sortedBy { it.startMs }
            if (trackCues.isNotEmpty()) {
                val durations = trackCues.map { it.durationMs }
                entries += SubtitleCueCountMetadata(
                    trackCues.size,
                    trackCues.map { it.startMs }.toIntArray(),
                    if (durations.all { it != null }) durations.map { it!! }.toIntArray() else null,
                )
            }
            if (entries.isEmpty()) continue
            val key = entries.joinToString { entry ->
                when (entry) {
                    is SubtitleStatsMetadata -> "${entry.frames}/${entry.duration}"
                    is SubtitleCueCountMetadata -> "${entry.startsMs?.toList()}/${entry.durationsMs?.toList()}"
                    else -> ""
                }
            }
            if (published[number] == key) continue
            published[number] = key
            val kept = format.metadata?.let { metadata ->
                (0 until metadata.length()).map { metadata.get(it) }
                    .filter { it !is SubtitleStatsMetadata && it !is SubtitleCueCountMetadata }
            }.orEmpty()
            val next = format.buildUpon().setMetadata(Metadata(kept + entries)).build()
            track.format = next
            output.format(next)
        }
    }

    private companion object {
        const val ID_TRACKS = 0x1654AE6B
        const val ID_TRACK_ENTRY = 0xAE
        const val ID_TIMECODE_SCALE = 0x2AD7B1
        const val ID_CUES = 0x1C53BB6B
        const val ID_CUE_POINT = 0xBB
        const val ID_CUE_TIME = 0xB3
        const val ID_CUE_TRACK_POSITIONS = 0xB7
        const val ID_CUE_TRACK = 0xF7
        const val ID_CUE_DURATION = 0xB2
        const val ID_TAGS = 0x1254C367
        const val ID_TAG = 0x7373
        const val ID_TARGETS = 0x63C0
        const val ID_TAG_TRACK_UID = 0x63C5
        const val ID_SIMPLE_TAG = 0x67C8
        const val ID_TAG_NAME = 0x45A3
        const val ID_TAG_STRING = 0x4487
        const val TAG_FRAMES = "NUMBER_OF_FRAMES"
        const val TAG_DURATION = "DURATION"
    }
}
