/*
 * Rewrites one HEVC access unit so that Dolby Vision NALs are removed, or so that its RPU is
 * swapped for a libdovi-converted one. The public entry points convert and strip try framings in a
 * fixed order: Annex B when the first bytes look like a start code, then length prefixes of the
 * declared width, then widths 4 and 2, and Annex B again only for input not declared
 * length-delimited. The first non-null result wins. Every attempt runs rewrite, which walks NALs
 * under a Framing and asks a Policy for Keep, Drop or Replace per NAL. The only mutable state
 * shared across samples is convertLogCount, which throttles ConvertPolicy's log line.
 */
package com.melronor.android.player

import android.util.Log
import com.melronor.libdovi.DoviBridge
import java.io.ByteArrayOutputStream

/**
 * Removes Dolby Vision HEVC NAL units (RPU and enhancement layer) from one access unit, or
 * converts its RPU to DV 8.1, so that only the base layer remains for the decoder.
 */
object HevcDvRpuStripper {
    private const val NAL_TYPE_DV_RPU = 62
    private const val NAL_TYPE_DV_EL = 63
    private const val TAG = "MelroNorDvConvert"

    /**
     * Incremented only in ConvertPolicy.finish, after each convert walk that changed something.
     * The log fires at counts 0, 1, 2, 200, 400 and so on.
     */
    private var convertLogCount = 0

    /**
     * Converts a DV7 access unit to DV 8.1 through libdovi (default mode 2) — or, when the FEL
     * fallback is engaged, strips DV exactly like [strip]. An RPU that fails to convert is dropped.
     */
    fun convert(
        sample: ByteArray,
        sampleLen: Int,
        nalFormat: NalFormat,
        nalLengthFieldLength: Int,
        mode: Int = 2,
    ): ByteArray? {
        // With the fallback engaged, no NAL reaches convertRpuNal, so libdovi and the conversion
        // counters are not touched for this sample.
        if (DvConversionStats.felFallbackEngaged()) {
            return strip(sample, sampleLen, nalFormat, nalLengthFieldLength)
        }
        // A length-delimited sample whose first 4-byte prefix is 00 00 01 00 (length 256) also
        // passes this check, so it gets an Annex B walk too. Only a non-null result ends the
        // search.
        if (looksAnnexB(sample, sampleLen)) {
            convertRpuAnnexB(sample, sampleLen, mode)?.let { return it }
        }
        if (nalFormat == NalFormat.LENGTH_DELIMITED) {
            // Tries the declared width first, then the other widths. Declared width 1 gives the
            // order 1, 4, 2; declared 4 gives 4, 2. A wrong width usually yields a length that
            // overruns the sample, so rewrite returns null and the next width is tried.
            convertRpuLengthDelimited(sample, sampleLen, nalLengthFieldLength, mode)?.let { return it }
            if (nalLengthFieldLength != 4) {
                convertRpuLengthDelimited(sample, sampleLen, 4, mode)?.let { return it }
            }
            if (nalLengthFieldLength != 2) {
                convertRpuLengthDelimited(sample, sampleLen, 2, mode)?.let { return it }
            }
        }
        // This is the final attempt, for Annex B samples only: in a length-delimited sample a
        // prefix such as 00 00 01 2C would read as a start code. A null here means no DV NAL was
        // found under any framing, and the caller is left with the sample as it came in.
        return if (nalFormat == NalFormat.LENGTH_DELIMITED) null else convertRpuAnnexB(sample, sampleLen, mode)
    }

    /**
     * Uses the same framing search as convert but with StripPolicy, so libdovi is never called.
     * Unlike convert, a NAL with a nonzero layer id but a type other than 62 or 63 is kept.
     */
    fun strip(
        sample: ByteArray,
        sampleLen: Int,
        nalFormat: NalFormat,
        nalLengthFieldLength: Int,
    ): ByteArray? {
        if (looksAnnexB(sample, sampleLen)) {
            stripRpuAnnexB(sample, sampleLen)?.let { return it }
        }
        if (nalFormat == NalFormat.LENGTH_DELIMITED) {
            stripRpuLengthDelimited(sample, sampleLen, nalLengthFieldLength)?.let { return it }
            if (nalLengthFieldLength != 4) {
                stripRpuLengthDelimited(sample, sampleLen, 4)?.let { return it }
            }
            if (nalLengthFieldLength != 2) {
                stripRpuLengthDelimited(sample, sampleLen, 2)?.let { return it }
            }
        }
        return if (nalFormat == NalFormat.LENGTH_DELIMITED) null else stripRpuAnnexB(sample, sampleLen)
    }

    /**
     * Checks for a leading 00 00 01 or 00 00 00 01. Four bytes are required, so a 3-byte sample 00
     * 00 01 is rejected.
     */
    fun looksAnnexB(sample: ByteArray, sampleLen: Int): Boolean {
        if (sampleLen < 4) return false
        return (sample[0] == 0.toByte() && sample[1] == 0.toByte() &&
            (sample[2] == 1.toByte() || (sample[2] == 0.toByte() && sample[3] == 1.toByte())))
    }

    // --- length-delimited ---------------------------------------------------------------------

    fun stripRpuLengthDelimited(
        sample: ByteArray,
        sampleLen: Int,
        nalLengthFieldLength: Int,
    ): ByteArray? = rewrite(sample, sampleLen, Framing.LengthField(nalLengthFieldLength), StripPolicy)

    // --- Annex B ------------------------------------------------------------------------------

    fun stripRpuAnnexB(sample: ByteArray, sampleLen: Int): ByteArray? =
        rewrite(sample, sampleLen, Framing.AnnexB, StripPolicy)

    // --- convert mode -------------------------------------------------------------------------

    fun convertRpuLengthDelimited(
        sample: ByteArray,
        sampleLen: Int,
        nalLengthFieldLength: Int,
        mode: Int,
    ): ByteArray? = rewrite(sample, sampleLen, Framing.LengthField(nalLengthFieldLength), ConvertPolicy(mode))

    /**
     * Each call builds a fresh ConvertPolicy, so the counts in its log line cover one sample under
     * one framing attempt.
     */
    fun convertRpuAnnexB(sample: ByteArray, sampleLen: Int, mode: Int): ByteArray? =
        rewrite(sample, sampleLen, Framing.AnnexB, ConvertPolicy(mode))

    /** Per-NAL decision of the rewrite walk. */
    private sealed class Action {
        object Keep : Action()
        object Drop : Action()
        // Holds a bare NAL payload, header included; rewrite adds the start code or length prefix.
        class Replace(val bytes: ByteArray) : Action()
    }

    /** Decides what happens to each NAL during [rewrite]. */
    private interface Policy {
        fun decide(sample: ByteArray, nalStart: Int, nalSize: Int): Action

        /**
         * Runs only after a walk that changed at least one NAL, receiving the input and output
         * byte counts.
         */
        fun finish(inLen: Int, outLen: Int) = Unit
    }

    /** How NALs are delimited in a sample: length prefixes or Annex B start codes. */
    private sealed class Framing {
        /**
         * Used for both reading the input prefixes and writing the output prefixes.
         */
        class LengthField(val width: Int) : Framing()
        object AnnexB : Framing()
    }

    /**
     * Walks the NALs of one sample and applies [policy]; returns null when nothing changed or
     * the length-prefixed framing does not parse.
     */
    private fun rewrite(
        sample: ByteArray,
        sampleLen: Int,
        framing: Framing,
        policy: Policy,
    ): ByteArray? {
        when (framing) {
            is Framing.LengthField -> {
                val widthLength = framing.width
                if (sampleLen < widthLength) return null

                val out = ByteArrayOutputStream(sampleLen + 64)
                var mutated = false
                var offset = 0
                // The loop stops once fewer than width bytes remain, and such trailing bytes are
                // not copied to the output.
                while (offset + widthLength <= sampleLen) {
                    val nalLen = readBigEndian(sample, offset, widthLength)
                    // A zero length, or a 4-byte prefix with its top bit set (negative as Int),
                    // rejects this width for the whole sample.
                    if (nalLen <= 0) return null
                    val nalStart = offset + widthLength
                    // Example: width 4, sampleLen 20, prefix 00 00 00 10 gives nalStart 4 and
                    // nalLen 16, which exactly fills the sample. A length of 17 would return null.
                    if (nalLen > sampleLen - nalStart) return null

                    when (val action = policy.decide(sample, nalStart, nalLen)) {
                        Action.Keep -> {
                            // Same width as the input prefix, so copying unchanged NALs is safe.
                            writeBigEndian(out, nalLen, widthLength)
                            out.write(sample, nalStart, nalLen)
                        }
                        // Writes neither the prefix nor the payload, so the NAL disappears from
                        // the output.
                        Action.Drop -> mutated = true
                        is Action.Replace -> {
                            writeBigEndian(out, action.bytes.size, widthLength)
                            out.write(action.bytes, 0, action.bytes.size)
                            mutated = true
                        }
                    }
                    offset = nalStart + nalLen
                }
                // An unchanged walk returns null rather than a copy, which lets the callers move
                // on to the next framing.
                if (!mutated) return null
                policy.finish(sampleLen, out.size())
                return out.toByteArray()
            }
            Framing.AnnexB -> {
                val out = ByteArrayOutputStream(sampleLen + 64)
                var mutated = false
                var pos = 0
                while (pos < sampleLen) {
                    val sc = findStartCodePrefix(sample, pos, sampleLen)
                    if (sc < 0) {
                        // Reached only on the first pass, when the sample has no start code at
                        // all. Since nothing is mutated, the walk then returns null.
                        out.write(sample, pos, sampleLen - pos)
                        break
                    }
                    val scLen = startCodePrefixLength(sample, sc, sampleLen)
                    val nalStart = sc + scLen
                    // Searching from nalStart + 2 keeps the search past this NAL's header. Without
                    // a further prefix, the NAL runs to sampleLen.
                    val nalEnd = findStartCodePrefix(sample, nalStart + 2, sampleLen).let { if (it < 0) sampleLen else it }
                    // Keeps any bytes that come before the first start code.
                    if (sc > pos) out.write(sample, pos, sc - pos)
                    // A start code at the very end of the sample yields an empty NAL. It gets no
                    // policy decision and is not copied.
                    if (nalStart < nalEnd) {
                        when (val action = policy.decide(sample, nalStart, nalEnd - nalStart)) {
                            Action.Keep ->
                                // Reuse the original 3- or 4-byte start-code prefix.
                                out.write(sample, sc, nalEnd - sc)
                            Action.Drop -> mutated = true
                            is Action.Replace -> {
                                // A replaced NAL always gets a 4-byte start code, whatever prefix
                                // length it had on input.
                                out.write(START_CODE_4)
                                out.write(action.bytes, 0, action.bytes.size)
                                mutated = true
                            }
                        }
                    }
                    pos = nalEnd
                }
                if (!mutated) return null
                policy.finish(sampleLen, out.size())
                return out.toByteArray()
            }
        }
    }

    /**
     * Copies the whole NAL, header included, into its own array for DoviBridge and records success
     * or failure in DvConversionStats. A NAL that is too short returns before any stats call,
     * though ConvertPolicy still counts it as failed.
     */
    private fun convertRpuNal(sample: ByteArray, nalStart: Int, nalSize: Int, mode: Int): ByteArray? {
        // Needs more than the 2-byte HEVC NAL header.
        if (nalSize <= 2) return null
        val rpu = sample.copyOfRange(nalStart, nalStart + nalSize)
        val converted = DoviBridge.convertDv7RpuToDv81(rpu, mode)
        if (converted != null) DvConversionStats.recordConverted() else DvConversionStats.recordFailed()
        return converted
    }

    private val START_CODE_4 = byteArrayOf(0, 0, 0, 1)

    /** Drops DV RPU and EL NALs, keeps everything else. */
    private object StripPolicy : Policy {
        override fun decide(sample: ByteArray, nalStart: Int, nalSize: Int): Action {
            val type = nalUnitType(sample, nalStart)
            return if (type == NAL_TYPE_DV_RPU || type == NAL_TYPE_DV_EL) Action.Drop else Action.Keep
        }
    }

    /**
     * Converts RPUs and drops enhancement-layer data. Its counters belong to one rewrite call and
     * are only reported through finish.
     */
    private class ConvertPolicy(private val mode: Int) : Policy {
        private var converted = 0
        private var dropped = 0
        private var failed = 0

        override fun decide(sample: ByteArray, nalStart: Int, nalSize: Int): Action {
            val type = nalUnitType(sample, nalStart)
            if (type == NAL_TYPE_DV_RPU) {
                val replaced = convertRpuNal(sample, nalStart, nalSize, mode)
                return if (replaced != null) {
                    converted++
                    Action.Replace(replaced)
                } else {
                    failed++
                    dropped++
                    Action.Drop
                }
            }
            // Besides type 63, any NAL above the base layer is treated as enhancement-layer data
            // and dropped, whatever its type.
            if (type == NAL_TYPE_DV_EL || nalLayerId(sample, nalStart, nalSize) > 0) {
                // EL sizes are reported here. A failed RPU is recorded by convertRpuNal instead.
                DvConversionStats.recordElNal(nalSize)
                dropped++
                return Action.Drop
            }
            return Action.Keep
        }

        override fun finish(inLen: Int, outLen: Int) {
            if (convertLogCount < 3 || convertLogCount % 200 == 0) {
                Log.i(
                    TAG,
                    "convert: $inLen -> $outLen (converted=$converted dropped=$dropped failed=$failed)",
                )
            }
            convertLogCount++
        }
    }

    /** HEVC 2-byte NAL header: nal_unit_type = (byte0 >> 1) & 0x3F. */
    private fun nalUnitType(sample: ByteArray, nalStart: Int): Int =
        (sample[nalStart].toInt() ushr 1) and 0x3F

    /** HEVC nuh_layer_id = ((byte0 & 1) << 5) | (byte1 >> 3) & 0x1F; 0 = base layer. */
    private fun nalLayerId(sample: ByteArray, nalStart: Int, nalSize: Int): Int {
        if (nalSize < 2) return 0
        // Example: header bytes 0x40 0x09 give type 32 and layer id (0 shl 5) or (0x09 ushr 3) =
        // 1, so ConvertPolicy drops the NAL.
        return ((sample[nalStart].toInt() and 1) shl 5) or ((sample[nalStart + 1].toInt() ushr 3) and 0x1F)
    }

    /**
     * Returns the index of the first 00 of a 3- or 4-byte prefix at or after from, or -1. Only
     * bytes below limit are read, so a prefix counts only if it fits entirely before limit.
     */
    private fun findStartCodePrefix(data: ByteArray, from: Int, limit: Int): Int {
        var i = from
        while (i + 2 < limit) {
            if (data[i] == 0.toByte() && data[i + 1] == 0.toByte()) {
                if (data[i + 2] == 1.toByte()) return i
                if (i + 3 < limit && data[i + 2] == 0.toByte() && data[i + 3] == 1.toByte()) return i
            }
            i++
        }
        return -1
    }

    /**
     * Only applied to an index returned by findStartCodePrefix. When the fourth byte would lie at
     * or past limit, the length is 3.
     */
    private fun startCodePrefixLength(data: ByteArray, offset: Int, limit: Int): Int =
        if (offset + 3 < limit &&
            data[offset] == 0.toByte() &&
            data[offset + 1] == 0.toByte() &&
            data[offset + 2] == 0.toByte() &&
            data[offset + 3] == 1.toByte()
        ) {
            4
        } else {
            3
        }

    /**
     * Example: width 2 over bytes 01 2C gives (1 shl 8) or 0x2C = 300. The and 0xFF stops bytes
     * above 0x7F from sign-extending.
     */
    private fun readBigEndian(data: ByteArray, offset: Int, width: Int): Int {
        var value = 0
        repeat(width) { i ->
            value = (value shl 8) or (data[offset + i].toInt() and 0xFF)
        }
        return value
    }

    /**
     * The inverse of readBigEndian: value 300 with width 4 writes 00 00 01 2C, most significant
     * byte first.
     */
    private fun writeBigEndian(out: ByteArrayOutputStream, value: Int, width: Int) {
        repeat(width) { i ->
            val shift = (width - 1 - i) * 8
            out.write((value ushr shift) and 0xFF)
        }
    }
}
