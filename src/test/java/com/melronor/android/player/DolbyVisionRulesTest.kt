package com.melronor.android.player

import com.melronor.android.player.DolbyVisionPolicy.Decision
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The routing table and the RPU strip/convert walk (convert through the libdovi stand-in). */
@RunWith(RobolectricTestRunner::class)
class DolbyVisionRulesTest {
    @Before fun resetStats() = DvConversionStats.reset()

    @Test fun decisionTable() {
        fun d(dv: Boolean, hdr10: Boolean, hdr10p: Boolean, dec: Boolean, p7: Boolean, bridge: Boolean) =
            DolbyVisionPolicy.resolveDecision(dv, hdr10, hdr10p, dec, p7, bridge)
        assertEquals(Decision.NATIVE, d(true, false, false, true, true, true))
        assertEquals(Decision.CONVERT_TO_DV81, d(true, true, false, true, false, true))
        assertEquals(Decision.NATIVE, d(true, true, false, true, false, false))
        assertEquals(Decision.NATIVE, d(true, false, false, false, false, true))
        assertEquals(Decision.STRIP_TO_HDR10, d(false, true, false, true, true, true))
        assertEquals(Decision.STRIP_TO_HDR10, d(false, false, true, false, false, false))
        assertEquals(Decision.STRIP_AND_TONEMAP, d(false, false, false, true, true, true))

        assertTrue(DolbyVisionPolicy.stripProfile8OnPhone("auto", Decision.CONVERT_TO_DV81, false, true))
        assertFalse(DolbyVisionPolicy.stripProfile8OnPhone("auto", Decision.STRIP_TO_HDR10, true, true))
        assertFalse(DolbyVisionPolicy.stripProfile8OnPhone("native", Decision.NATIVE, true, false))
    }

    // A hand-made access unit: a slice, an RPU, an enhancement-layer NAL and a layer-1 slice.
    private val slice = nal(0x02, 0x01, 0xAA, 0xBB, 0xCC)
    private val rpu = nal(0x7C, 0x01, 0x19, 0x08, 0x09, 0x80)
    private val el = nal(0x7E, 0x01, 0x11, 0x22)
    private val layer1 = nal(0x02, 0x09, 0x33)

    @Test fun stripDropsRpuAndElUnderBothFramings() {
        val au = lengthPrefixed(4, slice, rpu, el, layer1)
        assertArrayEquals(lengthPrefixed(4, slice, layer1), HevcDvRpuStripper.strip(au, au.size, NalFormat.LENGTH_DELIMITED, 4))
        // A declared width that doesn't parse falls back to the common widths.
        val au2 = lengthPrefixed(2, slice, rpu)
        assertArrayEquals(lengthPrefixed(2, slice), HevcDvRpuStripper.strip(au2, au2.size, NalFormat.LENGTH_DELIMITED, 4))

        val annexB = byteArrayOf(0, 0, 0, 1) + slice + byteArrayOf(0, 0, 1) + rpu + byteArrayOf(0, 0, 1) + el
        assertArrayEquals(byteArrayOf(0, 0, 0, 1) + slice, HevcDvRpuStripper.strip(annexB, annexB.size, NalFormat.ANNEX_B, 0))
        // Nothing to drop: null tells the caller to keep the sample.
        val plain = lengthPrefixed(4, slice)
        assertNull(HevcDvRpuStripper.strip(plain, plain.size, NalFormat.LENGTH_DELIMITED, 4))
        // Nor when a 380-byte NAL's prefix (00 00 01 7C) reads like a start code and an RPU header.
        val long = lengthPrefixed(4, slice, nal(0x26, 0x01, *IntArray(378) { 0x55 }))
        assertNull(HevcDvRpuStripper.strip(long, long.size, NalFormat.LENGTH_DELIMITED, 4))
        assertNull(HevcDvRpuStripper.convert(long, long.size, NalFormat.LENGTH_DELIMITED, 4))
    }

    @Test fun convertKeepsTheConvertedRpuAndDropsEveryEnhancementLayerNal() {
        val au = lengthPrefixed(4, slice, rpu, el, layer1)
        assertArrayEquals(lengthPrefixed(4, slice, rpu), HevcDvRpuStripper.convert(au, au.size, NalFormat.LENGTH_DELIMITED, 4))

        // Annex B: the converted RPU gets a 4-byte start code; an RPU the bridge refuses (layer 1) is dropped.
        val annexB = byteArrayOf(0, 0, 1) + slice + byteArrayOf(0, 0, 1) + rpu + byteArrayOf(0, 0, 1) + nal(0x7C, 0x09, 0x19)
        assertArrayEquals(
            byteArrayOf(0, 0, 1) + slice + byteArrayOf(0, 0, 0, 1) + rpu,
            HevcDvRpuStripper.convert(annexB, annexB.size, NalFormat.ANNEX_B, 0),
        )
        DvConversionStats.markActive()
        assertTrue(DvConversionStats.summary(), DvConversionStats.summary().contains("converted=2 failed=1"))
    }

    @Test fun largeEnhancementLayersEngageTheFelFallbackToStripping() {
        val bigEl = nal(0x7E, 0x01, *IntArray(120) { 0x55 })
        val au = lengthPrefixed(4, slice, rpu, bigEl)
        repeat(5) { HevcDvRpuStripper.convert(au, au.size, NalFormat.LENGTH_DELIMITED, 4) }
        assertEquals("unknown", DvConversionStats.felMode())
        HevcDvRpuStripper.convert(au, au.size, NalFormat.LENGTH_DELIMITED, 4)

        assertEquals("FEL", DvConversionStats.felMode())
        assertArrayEquals(lengthPrefixed(4, slice), HevcDvRpuStripper.convert(au, au.size, NalFormat.LENGTH_DELIMITED, 4))
    }

    @Test fun smallEnhancementLayersStayMel() {
        val au = lengthPrefixed(4, slice, rpu, el)
        repeat(8) { HevcDvRpuStripper.convert(au, au.size, NalFormat.LENGTH_DELIMITED, 4) }
        assertEquals("MEL", DvConversionStats.felMode())
        assertFalse(DvConversionStats.felFallbackEngaged())
    }

    private fun nal(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    private fun lengthPrefixed(width: Int, vararg nals: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        for (n in nals) {
            for (i in width - 1 downTo 0) out.write((n.size ushr (8 * i)) and 0xFF)
            out.write(n)
        }
        return out.toByteArray()
    }
}
