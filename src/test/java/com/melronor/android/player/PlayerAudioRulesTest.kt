/*
 * Runs the night-mode processor and the stereo downmix on short hand-built PCM16 buffers. Exact
 * samples are checked where gains are linear, and bounds where the limiter acts. It then checks
 * the mixing-matrix coefficients and a sink wrapper that hides bitstream support while a flag
 * holds. Each processor goes through start, which configures and then flushes, before run feeds it
 * one buffer and reads the whole output back as shorts.
 */
package com.melronor.android.player

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.audio.AudioProcessor.AudioFormat
import androidx.media3.common.audio.BaseAudioProcessor
import androidx.media3.exoplayer.audio.AudioSink
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The two PCM16 processors on hand-made frames, and the passthrough block over a sink. */
@RunWith(RobolectricTestRunner::class)
class PlayerAudioRulesTest {
    /**
     * Writes each value as a 16-bit sample, two bytes each, into a direct buffer in native order,
     * then flips it so the processor reads from position zero.
     */
    private fun pcm(vararg s: Int): ByteBuffer =
        ByteBuffer.allocateDirect(s.size * 2).order(ByteOrder.nativeOrder()).apply { s.forEach { putShort(it.toShort()) }; flip() }

    private fun BaseAudioProcessor.run(input: ByteBuffer): ShortArray {
        queueInput(input)
        val out = getOutput()
        // Reads every remaining output sample two bytes at a time, so an empty output gives an
        // empty array.
        return ShortArray(out.remaining() / 2) { out.short }
    }

    private fun BaseAudioProcessor.start(channels: Int): BaseAudioProcessor = apply {
        configure(AudioFormat(48_000, channels, C.ENCODING_PCM_16BIT))
        // In media3 a configured format only becomes the input format on flush, so run would see
        // no format without this call.
        flush()
    }

    @Test fun nightModeLiftsQuietFramesAndLimitsLoudOnes() {
        val night = NightModeAudioProcessor().apply { enabled = true }
        night.start(2)
        // Under the knee only the makeup gain (2.5x) applies.
        assertArrayEquals(shortArrayOf(2500, -2500), night.run(pcm(1000, -1000)))
        // Full-scale frames are compressed and never pass the limiter ceiling (0.891 of full scale).
        val loud = night.run(pcm(*IntArray(9600) { if (it % 4 < 2) 32767 else -32768 }))
        // The 9600 samples are 4800 stereo frames, 100 ms at 48 kHz, alternating each frame
        // between positive and negative full scale; no output sample may pass the ceiling.
        assertTrue(loud.all { abs(it.toInt()) <= 29197 })
        // A final sample under 20000 shows the compression has pulled the level well down by the
        // end of the block.
        assertTrue(abs(loud.last().toInt()) < 20_000)

        night.enabled = false
        // Disabled, the samples come back unchanged, including the third sample, which does not
        // fill a whole stereo frame.
        assertArrayEquals(shortArrayOf(1000, -1000, 7), night.run(pcm(1000, -1000, 7)))
        // Other encodings are left alone.
        assertEquals(AudioFormat.NOT_SET, NightModeAudioProcessor().configure(AudioFormat(48_000, 2, C.ENCODING_PCM_FLOAT)))
    }

    @Test fun downmixFoldsFiveOneToStereoAndLimitsTheSum() {
        val mix = StereoDownmix().apply { enabled = true }
        // Worked: left = 1000 + 707.1 + 200 + 707.1 = 2614.2 and right = 2000 + 707.1 + 200 +
        // 1414.2 = 4321.3, which match the expected 2614 and 4321.
        mix.start(6)
        // L R C LFE Ls Rs: left = L + .7071 C + .5 LFE + .7071 Ls, right = R + .7071 C + .5 LFE + .7071 Rs.
        assertArrayEquals(shortArrayOf(2614, 4321), mix.run(pcm(1000, 2000, 1000, 400, 1000, 2000)))

        val eight = StereoDownmix().apply { enabled = true }
        eight.start(8)
        // Eight full-scale channels sum far above full scale, so the output must land just under
        // the limiter ceiling rather than at 32767.
        val out = eight.run(pcm(*IntArray(8) { 32767 }))
        assertTrue(out.all { it in 29000..29197 })

        val stereo = StereoDownmix().apply { enabled = true }
        // Configured without flush because only isActive is read; two input channels leave nothing
        // to fold, so the processor stays inactive.
        stereo.configure(AudioFormat(48_000, 2, C.ENCODING_PCM_16BIT))
        assertFalse(stereo.isActive)
    }

    @Test fun stereoMatrixPlacesEachChannelAndRejectsOtherCounts() {
        val m = stereoMatrix(8)
        // Arguments are the input channel, then the output channel. Channel 4 feeds left at
        // 0.7071, channel 7 feeds right, and channel 1 never reaches left.
        assertEquals(0.7071f, m.getMixingCoefficient(4, 0), 0f)
        assertEquals(0.7071f, m.getMixingCoefficient(7, 1), 0f)
        assertEquals(0f, m.getMixingCoefficient(1, 0), 0f)
        assertEquals(1f, stereoMatrix(2).getMixingCoefficient(1, 1), 0f)
        // 6.1 (L R C LFE Ls Rs Cs): each back side keeps its side, the back centre goes to both.
        val seven = stereoMatrix(7)
        // Flattened as channels 4, 5, 6, each giving (left, right): 4 goes left only, 5 goes right
        // only, and 6 goes to both at 0.7071.
        assertEquals(listOf(0.7071f, 0f, 0f, 0.7071f, 0.7071f, 0.7071f),
            (4..6).flatMap { c -> listOf(0, 1).map { seven.getMixingCoefficient(c, it) } })
        // A channel count the matrix has no layout for, such as nine, throws.
        assertTrue(runCatching { stereoMatrix(9) }.isFailure)
    }

    @Test fun passthroughBlockReportsBitstreamUnsupportedOnlyWhileActive() {
        // A dynamic proxy answers getFormatSupport with direct support and supportsFormat with
        // true, and returns null for every other method. Any other answer below therefore comes
        // from the wrapper.
        val inner = Proxy.newProxyInstance(AudioSink::class.java.classLoader, arrayOf(AudioSink::class.java)) { _, m, _ ->
            when (m.name) {
                "getFormatSupport" -> AudioSink.SINK_FORMAT_SUPPORTED_DIRECTLY
                "supportsFormat" -> true
                else -> null
            }
        } as AudioSink
        var active = true
        // The lambda is read on each call, so flipping active later changes the answer without
        // rebuilding the sink.
        val sink = PassthroughBlockingSink(inner) { active }
        val truehd = Format.Builder().setSampleMimeType("audio/true-hd").build()
        val pcm = Format.Builder().setSampleMimeType("audio/raw").build()

        // While active, TrueHD is reported unsupported even though the inner sink supports it
        // directly.
        assertEquals(AudioSink.SINK_FORMAT_UNSUPPORTED, sink.getFormatSupport(truehd))
        assertFalse(sink.supportsFormat(truehd))
        // Raw PCM still gets the inner sink's answer while the block is active.
        assertTrue(sink.supportsFormat(pcm))
        active = false
        // Once inactive, the inner sink's direct support shows through.
        assertEquals(AudioSink.SINK_FORMAT_SUPPORTED_DIRECTLY, sink.getFormatSupport(truehd))
    }
}
