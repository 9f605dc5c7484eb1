/*
 * Intercepts a TrackOutput so that each sample's main bytes are buffered, rewritten by
 * HevcDvRpuStripper to strip or convert Dolby Vision RPU NAL units, and only then passed to the
 * delegate as one contiguous write. format decides per track whether to bypass, strip or convert,
 * and rewrites the announced format. The sampleData overloads collect main bytes into buf and
 * supplemental RPU bytes into suppBuf. sampleMetadata closes the sample: it transforms it,
 * optionally appends a converted RPU, forwards data then metadata, and carries leftover bytes into
 * the next sample. Buffer state spans calls and is reset after each sample's metadata.
 */
package com.melronor.android.player

import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.DataReader
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.extractor.TrackOutput
import com.melronor.libdovi.DoviBridge
import java.io.EOFException

/**
 * Buffers one sample's NAL payloads, strips/converts Dolby Vision RPU NAL units,
 * then forwards one consecutive byte stream to [delegate].
 *
 * * [DvHandlingMode.STRIP] — [HevcDvRpuStripper.strip]: DV tracks are announced as
 *   plain HEVC `hvc1.2.4.L153.B0`.
 * * [DvHandlingMode.CONVERT] — [HevcDvRpuStripper.convert]: for Profile 7 tracks the
 *   format's `codecs` is rewritten from `dvhe.07.NN` / `dvh1.07.NN` to `dvhe.08.NN` /
 *   `dvh1.08.NN`, and the sample's supplemental RPU data is converted to Profile 8.1
 *   and appended to the sample. Once FEL fallback engages, the track is re-announced
 *   as plain `hvc1.2.4.L153.B0`.
 * * `null` mode — bypass: every part is forwarded straight to [delegate]
 *   (no buffering, no transform).
 *
 * With [stripProfile8], DV Profile 7/8 tracks are stripped whatever the factory mode.
 */
internal class DvStrippingTrackOutput(
    private val delegate: TrackOutput,
    private val nalFormat: NalFormat,
    /** Mode chosen by the factory; may be overridden per track in [format]. */
    private val factoryMode: DvHandlingMode?,
    /** Strip DV Profile 7/8 tracks even when [factoryMode] is not STRIP. */
    private val stripProfile8: Boolean,
) : TrackOutput {

    companion object {
        private const val TAG = "MelroNorDvStripper"
        /** HEVC Main 10, level 5.1. */
        const val HEVC_CODEC_STRING = "hvc1.2.4.L153.B0"
    }

    /**
     * Holds the main-part bytes of the current sample, followed by any bytes already written for
     * the next one; len counts the valid prefix.
     */
    private var buf = ByteArray(0)
    private var len = 0
    /**
     * Reused wrapper that hands the finished sample to delegate without allocating a new
     * ParsableByteArray per sample.
     */
    private val scratch = ParsableByteArray()
    /**
     * Landing area for DataReader reads; its contents only matter until they are copied into buf
     * or suppBuf within the same call.
     */
    private var inputScratch = ByteArray(0)
    /**
     * Size of each NAL length prefix in length-delimited streams; stays 4 until format parses the
     * decoder configuration.
     */
    private var nalLengthFieldLength = 4
    /** null = BYPASS entirely, decided per [format] call. */
    private var mode: DvHandlingMode? = factoryMode
    /** When true, every call is forwarded to [delegate] unchanged. */
    private var bypass = true
    /** Whether this track is being stripped / converted. */
    private var stripDv = false
    private var convertDv = false
    /** Format announced for a converted Profile 7 track, null otherwise. */
    private var convertedFormat: Format? = null
    /** True when the FEL-fallback re-announce has already fired for this track. */
    private var felFormatSwitched = false

    /** Accumulated supplemental (RPU) data for the current sample. */
    private var suppBuf = ByteArray(0)
    private var suppLen = 0
    /**
     * True once the first supplemental chunk of the current sample has been skipped; cleared by
     * resetSampleState after every sample.
     */
    private var suppPrefixSeen = false
    /**
     * Counts stripped samples only to throttle logging.
     */
    private var strippedCount = 0

    /**
     * Grows buf by doubling, starting at 16 KiB, and keeps existing bytes; e.g. len 10000 plus
     * extra 30000 needs 40000, so 16384 doubles to 32768 and then to 65536.
     */
    private fun ensureCapacity(extra: Int) {
        val need = len + extra
        if (buf.size < need) {
            var cap = if (buf.isEmpty()) 16 * 1024 else buf.size
            while (cap < need) cap = cap shl 1
            buf = buf.copyOf(cap)
        }
    }

    private fun ensureInputScratch(size: Int) {
        if (inputScratch.size < size) {
            var cap = if (inputScratch.isEmpty()) 16 * 1024 else inputScratch.size
            while (cap < size) cap = cap shl 1
            // A fresh array is enough here because the scratch is overwritten by every read.
            inputScratch = ByteArray(cap)
        }
    }

    private fun ensureSuppCapacity(extra: Int) {
        val need = suppLen + extra
        if (suppBuf.size < need) {
            // Uses the same copy-preserving doubling as ensureCapacity, starting from 256 bytes.
            var cap = if (suppBuf.isEmpty()) 256 else suppBuf.size
            while (cap < need) cap = cap shl 1
            suppBuf = suppBuf.copyOf(cap)
        }
    }

    /** Accumulate supplemental bytes; the first chunk of each sample is skipped. */
    private fun handleSupplemental(read: Int) {
        if (read <= 0) return
        // The skipped first chunk is never copied, so only later chunks of the sample reach
        // suppBuf.
        if (!suppPrefixSeen) {
            suppPrefixSeen = true
            return
        }
        ensureSuppCapacity(read)
        System.arraycopy(inputScratch, 0, suppBuf, suppLen, read)
        suppLen += read
    }

    /**
     * A track counts as Dolby Vision by its MIME type or by a dvhe/dvh1 codec prefix, both
     * compared case-insensitively.
     */
    private fun isDolbyVision(format: Format): Boolean {
        if (MimeTypes.VIDEO_DOLBY_VISION.equals(format.sampleMimeType, ignoreCase = true)) {
            return true
        }
        val codecs = format.codecs.orEmpty().lowercase()
        return codecs.startsWith("dvhe") || codecs.startsWith("dvh1")
    }

    /** Dolby Vision Profile 7 codec strings. */
    private fun isProfile7Codec(codecs: String?): Boolean {
        val c = codecs.orEmpty().lowercase()
        return c.startsWith("dvhe.07") || c.startsWith("dvh1.07")
    }

    private fun parseNalLengthFieldLength(format: Format): Int {
        val config = format.initializationData.firstOrNull() ?: return 4
        // Reads lengthSizeMinusOne from the low two bits of byte 21 of an HEVC decoder
        // configuration record whose first byte (configurationVersion) is 1; e.g. 0xFF gives 3 + 1
        // = 4. Shorter or other records fall back to 4.
        if (config.size <= 21 || config[0] != 1.toByte()) return 4
        return (config[21].toInt() and 0x03) + 1
    }

    private fun readChunk(input: DataReader, length: Int, allowEndOfInput: Boolean): Int {
        ensureInputScratch(length)
        val read = input.read(inputScratch, 0, length)
        return when {
            // End of input is passed back only when the caller allows it; otherwise EOFException
            // is thrown.
            read == C.RESULT_END_OF_INPUT -> {
                if (allowEndOfInput) C.RESULT_END_OF_INPUT
                else throw EOFException()
            }
            // Other negative results are reported as zero bytes read, so the callers copy nothing.
            read < 0 -> 0
            else -> read
        }
    }

    /**
     * Called after every sample on both paths, so the next sample's first supplemental chunk is
     * skipped again and earlier RPU bytes are never appended to it.
     */
    private fun resetSampleState() {
        suppLen = 0
        suppPrefixSeen = false
    }

    /** Rewrite the `dvhe.07.NN`/`dvh1.07.NN` codec string to `dvhe.08.NN`/`dvh1.08.NN`,
     *  keeping the suffix verbatim. Blank codecs give null; anything else is returned as is. */
    private fun rewriteToDv81Codec(codecs: String?): String? {
        val c = codecs.orEmpty()
        return when {
            // Only the profile field changes, and the prefix is always emitted lowercase:
            // DVH1.07.06 becomes dvh1.08.06.
            c.startsWith("dvhe.07", ignoreCase = true) -> "dvhe.08" + c.substring(7)
            c.startsWith("dvh1.07", ignoreCase = true) -> "dvh1.08" + c.substring(7)
            // A null result clears codecs when it is passed to setCodecs.
            c.isBlank() -> null
            else -> c
        }
    }

    override fun format(format: Format) {
        // Each format call re-derives framing and mode, so a track that re-announces its format is
        // reclassified from scratch.
        nalLengthFieldLength = parseNalLengthFieldLength(format)
        val isDv = isDolbyVision(format)
        val isProfile7 = isDv && isProfile7Codec(format.codecs)
        // stripProfile8 forces STRIP for DV Profile 7/8 tracks.
        mode = if (stripProfile8 &&
            isDv && playsAsBaseLayerOnPhone(format.codecs)
        ) {
            DvHandlingMode.STRIP
        } else {
            factoryMode
        }
        when (mode) {
            null -> {
                bypass = true
                delegate.format(format)
            }
            DvHandlingMode.STRIP -> {
                // Non-DV tracks in STRIP mode stay in bypass and keep their format.
                bypass = !isDv
                stripDv = isDv
                val outFormat = if (isDv) {
                    format.buildUpon()
                        .setSampleMimeType(MimeTypes.VIDEO_H265)
                        .setCodecs(HEVC_CODEC_STRING)
                        .build()
                } else format
                val outDesc = if (isDv) "STRIP → $HEVC_CODEC_STRING" else "BYPASS (not DV)"
                Log.i(TAG, "DV track format ${format.sampleMimeType}/${format.codecs} → $outDesc")
                delegate.format(outFormat)
            }
            DvHandlingMode.CONVERT -> {
                // Only Profile 7 tracks are converted; Profile 8 and non-DV tracks stay in bypass.
                bypass = !isProfile7
                convertDv = isProfile7
                val converted = rewriteToDv81Codec(format.codecs)
                val outFormat = if (isProfile7) {
                    format.buildUpon().setCodecs(converted).build()
                } else format
                convertedFormat = if (isProfile7) outFormat else null
                // Re-arms the one-shot FEL re-announce for the newly announced format.
                felFormatSwitched = false
                if (isProfile7) {
                    DvConversionStats.markActive()
                    // Profile number is the second dot-separated field of the codecs string.
                    val profile = format.codecs?.split('.')?.getOrNull(1)?.toIntOrNull()
                    // For dvhe.07.06 the split gives dvhe, 07 and 06, so profile is 7; a missing
                    // or non-numeric field gives null.
                    DvConversionStats.recordCodecRewrite(profile, DvHandlingMode.CONVERT.ordinal)
                }
                val outDesc = if (isProfile7) "CONVERT → $converted" else "BYPASS (not P7 DV)"
                Log.i(TAG, "DV track format ${format.sampleMimeType}/${format.codecs} → $outDesc")
                delegate.format(outFormat)
            }
        }
    }

    override fun sampleData(data: ParsableByteArray, length: Int, part: Int) {
        // Bypassed tracks and empty writes go straight through without buffering.
        if (bypass || length <= 0) {
            delegate.sampleData(data, length, part)
            return
        }
        when (part) {
            TrackOutput.SAMPLE_DATA_PART_MAIN -> {
                ensureCapacity(length)
                data.readBytes(buf, len, length)
                len += length
            }
            TrackOutput.SAMPLE_DATA_PART_SUPPLEMENTAL -> {
                // Mirrors handleSupplemental: the first supplemental write of each sample is not
                // stored.
                if (!suppPrefixSeen) {
                    suppPrefixSeen = true
                    return
                }
                ensureSuppCapacity(length)
                data.readBytes(suppBuf, suppLen, length)
                suppLen += length
            }
            else -> delegate.sampleData(data, length, part)
        }
    }

    override fun sampleMetadata(
        timeUs: Long,
        flags: Int,
        size: Int,
        offset: Int,
        cryptoData: TrackOutput.CryptoData?,
    ) {
        if (bypass) {
            // Clears supplemental state even in bypass, so a later switch to a processing mode
            // starts clean.
            resetSampleState()
            delegate.sampleMetadata(timeUs, flags, size, offset, cryptoData)
            return
        }
        // Bytes after the sample that belong to the next one.
        val trailing = offset.coerceIn(0, len)
        val sampleEnd = len - trailing
        // Detected on the unmodified bytes, so the RPU is appended with the same framing the
        // sample already uses.
        val annexB = HevcDvRpuStripper.looksAnnexB(buf, sampleEnd)
        var outputSample = when (mode) {
            null -> null
            DvHandlingMode.STRIP -> HevcDvRpuStripper.strip(buf, sampleEnd, nalFormat, nalLengthFieldLength)
            DvHandlingMode.CONVERT -> HevcDvRpuStripper.convert(buf, sampleEnd, nalFormat, nalLengthFieldLength)
        }
        // A null stripper result means the buffered sample is forwarded unchanged, up to
        // sampleEnd.
        var outputLen = outputSample?.size ?: sampleEnd
        // FEL fallback: once engaged, re-announce a converted track as plain HEVC, once.
        val isFelFallback = mode == DvHandlingMode.CONVERT && DvConversionStats.felFallbackEngaged()
        // After the switch, CONVERT samples still pass through convert but no longer get a
        // converted RPU appended.
        if (isFelFallback && !felFormatSwitched) {
            felFormatSwitched = true
            convertedFormat?.let { original ->
                Log.i(TAG, "FEL fallback: re-announcing track as plain HEVC " +
                    "(was ${original.codecs})")
                delegate.format(felFallbackFormat(original))
            }
        }
        // Convert the sample's supplemental RPU to Profile 8.1 and append it as a NAL unit
        // after the sample's own NAL units. If conversion fails, only the RPU is dropped.
        if (suppLen > 0 && !isFelFallback && mode == DvHandlingMode.CONVERT) {
            // copyOf passes only the accumulated suppLen bytes, not the spare capacity of suppBuf.
            val rpuNal = DoviBridge.convertDv7RpuToDv81(suppBuf.copyOf(suppLen), 2)
            if (rpuNal != null) {
                // Without a stripper result, the original sample bytes up to sampleEnd form the
                // body.
                val body = outputSample ?: buf.copyOfRange(0, sampleEnd)
                val appended = if (annexB) {
                        // Annex B start code
                        body + byteArrayOf(0, 0, 0, 1) + rpuNal
                    } else {
                        // Big-endian length prefix of nalLengthFieldLength bytes
                        val lenBytes = ByteArray(nalLengthFieldLength) { i ->
                            ((rpuNal.size ushr (8 * (nalLengthFieldLength - 1 - i))) and 0xFF).toByte()
                        }
                        // Example: with a 4-byte length field and a 300-byte RPU, the prefix is 00
                        // 00 01 2C.
                        body + lenBytes + rpuNal
                    }
                outputSample = appended
                outputLen = appended.size
            }
        }
        // When no transform ran, buf is read directly; outputLen then equals sampleEnd, so the
        // trailing bytes are left out.
        val parsed = outputSample ?: buf
        // Supplemental data was consumed here and is not forwarded.
        val outputFlags = flags and C.BUFFER_FLAG_HAS_SUPPLEMENTAL_DATA.inv()

        if (outputSample != null && mode == DvHandlingMode.STRIP) {
            // Logs the first three stripped samples and then every 200th.
            strippedCount++
            if (strippedCount <= 3 || strippedCount % 200 == 0) {
                Log.i(TAG, "DV RPU stripped #$strippedCount sampleEnd=$sampleEnd → $outputLen")
            }
        }

        // The whole sample is written just before its metadata, so offset is 0 and size equals the
        // bytes written.
        scratch.reset(parsed, outputLen)
        delegate.sampleData(scratch, outputLen)
        delegate.sampleMetadata(timeUs, outputFlags, outputLen, 0, cryptoData)

        // Moves the next sample's early bytes to the front of buf so that accumulation continues
        // after them.
        if (trailing > 0) System.arraycopy(buf, sampleEnd, buf, 0, trailing)
        len = trailing
        resetSampleState()
    }

    override fun sampleData(data: ParsableByteArray, length: Int) {
        // The two-argument form always carries main data, so it is buffered like
        // SAMPLE_DATA_PART_MAIN.
        if (bypass || length <= 0) {
            delegate.sampleData(data, length)
            return
        }
        ensureCapacity(length)
        data.readBytes(buf, len, length)
        len += length
    }

    override fun sampleData(
        input: DataReader,
        length: Int,
        allowEndOfInput: Boolean,
        part: Int,
    ): Int {
        if (bypass || length <= 0) {
            return delegate.sampleData(input, length, allowEndOfInput, part)
        }
        return when (part) {
            TrackOutput.SAMPLE_DATA_PART_MAIN -> {
                // Returns the delegate-style result (bytes read, 0, or RESULT_END_OF_INPUT), and
                // only positive counts are buffered.
                val read = readChunk(input, length, allowEndOfInput)
                if (read > 0) {
                    ensureCapacity(read)
                    System.arraycopy(inputScratch, 0, buf, len, read)
                    len += read
                }
                read
            }
            TrackOutput.SAMPLE_DATA_PART_SUPPLEMENTAL -> {
                val read = readChunk(input, length, allowEndOfInput)
                // Bytes land in inputScratch first, then handleSupplemental decides whether to
                // keep them.
                if (read > 0) handleSupplemental(read)
                read
            }
            else -> delegate.sampleData(input, length, allowEndOfInput, part)
        }
    }

}
