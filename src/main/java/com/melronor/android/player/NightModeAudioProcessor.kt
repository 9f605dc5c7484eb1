/*
 * Compresses and limits 16-bit PCM frame by frame inside a Media3 audio processor chain.
 * onConfigure accepts only 16-bit PCM. onFlush derives the smoothing coefficients, scratch frame
 * size and meter window from the configured format, and zeroes the recursive state. queueInput
 * then either copies the bytes through or runs each frame through detection, smoothing, the knee
 * gain, makeup and the limiter. The smoothed level and limiter gain carry over from buffer to
 * buffer, so they only make sense while buffers arrive in order between flushes. Peaks sit in
 * volatile fields for takePeaks on another thread, while the meter accumulators belong to the
 * audio thread.
 */
package com.melronor.android.player

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor.AudioFormat
import androidx.media3.common.audio.BaseAudioProcessor
import androidx.media3.common.util.UnstableApi
import java.nio.ByteBuffer
import java.util.Locale
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Night Mode: dynamic-range compression for 16-bit PCM. Tames the loud
 * peaks and lifts the quiet passages so playback stays listenable at a
 * low volume.
 *
 * A feed-forward compressor derives one shared gain from the
 * channel-averaged level, applies a soft knee (cubic Hermite onto the
 * 1/[NightModeCurve.RATIO] slope), smooths it with the attack/release
 * coefficients and adds the makeup gain; a peak limiter under
 * [NightModeCurve.LIMIT] then catches what the makeup pushes over the top.
 *
 * Disabled, it copies the bytes through unchanged and resets the
 * compressor state, so toggling on and off mid-play is safe. Other
 * encodings are left unconfigured. [meter] (diagnostics) reports window
 * peaks and RMS in dBFS before and after the chain, plus the time spent
 * in [queueInput] over the window.
 */
@UnstableApi
internal class NightModeAudioProcessor : BaseAudioProcessor() {
    /**
     * Read once at the top of each queueInput, so toggling from another thread takes effect at the
     * next buffer boundary.
     */
    @Volatile var enabled = false

    /** Peak sample magnitudes since the last [takePeaks]: in and out. */
    @Volatile private var peakIn = 0
    /**
     * Raw magnitudes from 0 to 32768, max-accumulated across processed buffers until takePeaks
     * clears them; pass-through buffers never update them.
     */
    @Volatile private var peakOut = 0

    /** Meter window: peak/RMS in and out plus accumulated cost,
     *  reported every [meterWindowFrames] frames. */
    var meter: ((String) -> Unit)? = null
    /**
     * Replaced in applyFormat by five seconds of frames, for example 48000 Hz gives 240000; the
     * meter line's rate field divides this back by 5.
     */
    private var meterWindowFrames = 240_000
    private var meterPeakIn = 0
    private var meterPeakOut = 0
    /**
     * Sums of squared raw sample values over every channel, divided by channels times frames in
     * meterFrame to give RMS.
     */
    private var meterSqIn = 0.0
    private var meterSqOut = 0.0
    /**
     * Wall time spent inside queueInput, measured only while meter is set.
     */
    private var meterNanos = 0L

    /** Smoothing coefficients, derived from the sample rate in [applyFormat]. */
    private var attackCoeff = 1.0
    /**
     * 1.0 means no smoothing at all, which holds until a format with a positive sample rate is
     * applied.
     */
    private var releaseCoeff = 1.0

    /** Limiter release: one-pole coefficient. */
    private var limiterRelease = 1.0

    /** Recursive states carried across buffers. */
    private var linSlope = 0.0
    /**
     * linSlope is the smoothed squared level and limiterGain the current limiter multiplier; 0.0
     * and 1.0 are the clean start states.
     */
    private var limiterGain = 1.0

    /** Frame scratch (one processor, one thread). */
    private var frame = DoubleArray(0)

    /** Soft-knee curve in natural-log level units. */
    private val thres = ln(NightModeCurve.THRESHOLD)
    /**
     * The knee spans a factor of KNEE around THRESHOLD geometrically, for example 0.0631/1.682 ≈
     * 0.0375 up to 0.0631×1.682 ≈ 0.1061. The start is kept squared so it compares against
     * linSlope without a sqrt per frame.
     */
    private val linKneeStartSquared: Double
    private val kneeStart: Double
    private val kneeStop: Double
    private val compressedKneeStop: Double

    init {
        val kneeStartLin = NightModeCurve.THRESHOLD / sqrt(NightModeCurve.KNEE)
        val kneeStopLin = sqrt(NightModeCurve.KNEE) * NightModeCurve.THRESHOLD
        linKneeStartSquared = kneeStartLin * kneeStartLin
        kneeStart = ln(kneeStartLin)
        kneeStop = ln(kneeStopLin)
        // Where the 1/RATIO line through thres sits at kneeStop, giving a knee-stop gain near
        // 0.677: ln 0.1061 ≈ -2.243, (−2.243+2.763)/4−2.763 ≈ −2.633, and exp(−2.633+2.243) ≈
        // 0.677.
        compressedKneeStop = (kneeStop - thres) / NightModeCurve.RATIO + thres
    }

    override fun onConfigure(inputAudioFormat: AudioFormat): AudioFormat {
        // Returning NOT_SET leaves the processor inactive, so Media3 routes other encodings around
        // it.
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT) return AudioFormat.NOT_SET
        return inputAudioFormat
    }

    override fun onFlush() {
        // Media3 calls this after configure and on seeks, so the new format's coefficients apply
        // and playback restarts with no level history and the limiter at unity.
        applyFormat(inputAudioFormat)
        linSlope = 0.0
        limiterGain = 1.0
    }

    /** Recompute the format-derived state from the input format. */
    private fun applyFormat(format: AudioFormat) {
        // On NOT_SET or a non-positive rate, the previous coefficients and frame size are kept.
        if (format == AudioFormat.NOT_SET || format.sampleRate <= 0) return
        val fs = format.sampleRate.toDouble()
        // Each coefficient works out to 4000/(ms·fs). At 48 kHz, a 10 ms attack gives about
        // 0.00833 and a 200 ms release about 0.000417. The limiter release is 1/2400 per frame.
        // min keeps each at 1 or below for very low rates.
        attackCoeff = min(1.0, 1.0 / (NightModeCurve.ATTACK_MS * fs / 4000.0))
        releaseCoeff = min(1.0, 1.0 / (NightModeCurve.RELEASE_MS * fs / 4000.0))
        limiterRelease = min(1.0, 1.0 / (fs * NightModeCurve.LIMITER_RELEASE_MS / 1000.0))
        // Reallocated only when the channel count changes, so a flush with the same layout keeps
        // the array.
        if (frame.size != format.channelCount) frame = DoubleArray(format.channelCount)
        meterWindowFrames = format.sampleRate * 5
    }

    override fun onReset() {
        onFlush()
        // An empty frame forces pass-through in queueInput until the next flush sizes it again.
        frame = DoubleArray(0)
        peakIn = 0
        peakOut = 0
    }

    override fun queueInput(inputBuffer: ByteBuffer) {
        val bytes = inputBuffer.remaining()
        if (bytes == 0) return
        val meterStart = if (meter != null) System.nanoTime() else 0L
        // Input and output are both 16-bit, so the output needs exactly as many bytes as the
        // input.
        val out = replaceOutputBuffer(bytes)

        // While disabled the compressor state is reset, so enabling it
        // mid-stream starts from a clean state rather than from a level
        // history built while it was off.
        if (!enabled || frame.isEmpty()) {
            // Pass-through feeds the meter window too.
            if (meter != null) meterPassThrough(inputBuffer)
            // Drains inputBuffer completely, which is how the pipeline sees the input as consumed;
            // flip makes out readable.
            out.put(inputBuffer)
            out.flip()
            linSlope = 0.0
            limiterGain = 1.0
            if (meter != null) meterNanos += System.nanoTime() - meterStart
            return
        }

        val channels = frame.size
        // For example 4096 stereo bytes give 1024 frames; the bytes of a trailing partial frame
        // are copied raw after the loop.
        val totalFrames = bytes / (2 * channels)
        // Local maxima avoid a volatile write per sample; they are merged once after the loop,
        // under the lock that takePeaks holds, so a concurrent take is neither undone nor lost.
        var blockPeakIn = 0
        var blockPeakOut = 0

        repeat(totalFrames) {
            // 1. Level detection: the square of the frame's channel-averaged
            //    magnitude — one gain for every channel, the image never shifts.
            var sumAbs = 0.0
            for (c in 0 until channels) {
                val s = inputBuffer.getShort()
                if (abs(s.toInt()) > blockPeakIn) blockPeakIn = abs(s.toInt())
                if (meter != null) {
                    if (abs(s.toInt()) > meterPeakIn) meterPeakIn = abs(s.toInt())
                    meterSqIn += s.toDouble() * s.toDouble()
                }
                // Normalises to [−1, 1) and keeps the value, because the same gain is applied to
                // it in step 5.
                val sample = (s / 32768.0).also { frame[c] = it }
                sumAbs += abs(sample)
            }
            // For example, stereo samples of 0.2 and −0.1 give a mean magnitude of 0.15 and det
            // 0.0225.
            var det = sumAbs / channels
            det *= det

            // 2. One-pole smoothing with the attack/release coefficients.
            if (det > linSlope) {
                linSlope += (det - linSlope) * attackCoeff
            } else {
                linSlope += (det - linSlope) * releaseCoeff
            }

            // 3. Static gain with the soft knee + makeup.
            var gain = if (linSlope > 0.0 && linSlope > linKneeStartSquared) {
                outputGain(linSlope)
            } else {
                1.0
            }
            // Makeup applies to every frame, so quiet passages under the knee come out 2.5× (about
            // +8 dB) louder.
            gain *= NightModeCurve.MAKEUP

            // 4. Peak limiter: instant engage under the ceiling,
            //    release back toward unity.
            var peak = 0.0
            for (c in 0 until channels) {
                peak = max(peak, abs(frame[c] * gain))
            }
            // For example, a gained peak of 1.2 gives 0.891/1.2 ≈ 0.7425. A lower target is taken
            // at once, and a higher one is approached by limiterRelease per frame.
            var target = if (peak > NightModeCurve.LIMIT) NightModeCurve.LIMIT / peak else 1.0
            limiterGain = if (target < limiterGain) target
                else limiterGain + (target - limiterGain) * limiterRelease
            gain *= limiterGain

            // 5. Apply, round and clamp to 16 bits; track the final
            //    output peak.
            for (c in 0 until channels) {
                // A sample at exactly 1.0 rounds to 32768, which the clamp brings back into the
                // Short range.
                val s = (frame[c] * gain * 32768.0).roundToInt().coerceIn(-32768, 32767)
                if (abs(s) > blockPeakOut) blockPeakOut = abs(s)
                if (meter != null) {
                    if (abs(s) > meterPeakOut) meterPeakOut = abs(s)
                    meterSqOut += s.toDouble() * s.toDouble()
                }
                out.putShort(s.toShort())
            }
            if (meter != null) {
                meterFrame()
            }
        }
        // Copies a trailing partial frame unchanged, so the output is the same length as the
        // input.
        while (inputBuffer.hasRemaining()) out.put(inputBuffer.get())
        synchronized(this) {
            peakIn = max(peakIn, blockPeakIn)
            peakOut = max(peakOut, blockPeakOut)
        }
        out.flip()
        if (meter != null) meterNanos += System.nanoTime() - meterStart
    }

    /** Cubic Hermite interpolation over [x0, x1] from p0 to p1 with end slopes m0In and m1In. */
    private fun hermite(x: Double, x0: Double, x1: Double, p0: Double, p1: Double, m0In: Double, m1In: Double): Double {
        // t runs from 0 at x0 to 1 at x1, and the end slopes are scaled by width to match. It
        // returns p0 at t = 0 and p1 at t = 1.
        val width = x1 - x0
        val t = (x - x0) / width
        val m0 = m0In * width
        val m1 = width * m1In
        val t2 = t * t
        return m0 * t + ((3.0 * p1 + (-3.0 * p0 - 2.0 * m0) - m1) * t2 + (2.0 * p0 + m0 - 2.0 * p1 + m1) * (t2 * t)) +
            p0
    }

    /** Soft-knee static gain for a squared level. */
    private fun outputGain(linSlopeSquared: Double): Double {
        // Half the log of the squared level is the log of the level itself.
        val detectedLevel = 0.5 * ln(linSlopeSquared)
        var compressed = (detectedLevel - thres) / NightModeCurve.RATIO + thres
        // Inside the knee, the curve runs from the identity point (slope 1, no gain) to the
        // compressed line (slope 1/RATIO), so both the value and the slope join smoothly at each
        // end.
        if (detectedLevel < kneeStop) {
            compressed = hermite(
                detectedLevel, kneeStart, kneeStop, kneeStart, compressedKneeStop, 1.0, 1.0 / NightModeCurve.RATIO,
            )
        }
        // The gain is the log difference exponentiated. For a level of 0.5: ln = −0.693,
        // compressed = −2.246, gain = exp(−1.553) ≈ 0.212.
        return exp(compressed - detectedLevel)
    }

    /** Diagnostics window close. A faulting sink must not kill the audio
     *  thread. */
    private fun meterFrame() {
        // Counts frames and returns until the window is full.
        if (++meterFrames < meterWindowFrames) return
        // Divides by every sample across channels, so the RMS is per sample, not per frame.
        val n = (frame.size).coerceAtLeast(1) * meterFrames.toDouble()
        val line = "night=${if (enabled) "on" else "off"}" +
            " peakIn=${"%.1f".format(Locale.US, toDb(meterPeakIn / 32768.0))}" +
            " peakOut=${"%.1f".format(Locale.US, toDb(meterPeakOut / 32768.0))}" +
            " rmsIn=${"%.1f".format(Locale.US, toDb(sqrt(meterSqIn / n) / 32768.0))}" +
            " rmsOut=${"%.1f".format(Locale.US, toDb(sqrt(meterSqOut / n) / 32768.0))}" +
            " dBFS cpu=${"%.1f".format(Locale.US, meterNanos / 1_000_000.0)}ms/5s" +
            " ch=${frame.size} rate=${meterWindowFrames / 5}"
        // The accumulators are cleared before the callback runs, so the next window starts fresh
        // even if the sink throws.
        meterFrames = 0
        meterPeakIn = 0
        meterPeakOut = 0
        meterSqIn = 0.0
        meterSqOut = 0.0
        meterNanos = 0L
        try {
            meter?.invoke(line)
        } catch (e: Throwable) {}
    }
    private var meterFrames = 0

    /** Pass-through cost/level baseline: measures without touching bytes. */
    private fun meterPassThrough(input: ByteBuffer) {
        // The position is restored at the end, so the caller's out.put still copies every byte.
        val start = input.position()
        // With the frame still empty before a format is applied, the data is measured as mono.
        val channels = frame.size.coerceAtLeast(1)
        val totalFrames = input.remaining() / (2 * channels)
        repeat(totalFrames) {
            for (c in 0 until channels) {
                val s = input.getShort().toInt()
                if (abs(s) > meterPeakIn) meterPeakIn = abs(s)
                meterSqIn += s.toDouble() * s
            }
            // The bytes go out unchanged, so the output readings simply mirror the input.
            meterPeakOut = meterPeakIn
            meterSqOut = meterSqIn
            meterFrame()
        }
        input.position(start)
    }

    /** Returns (and clears) the peaks in dBFS, or null when both are zero. */
    @Synchronized
    fun takePeaks(): Pair<Double, Double>? {
        val inPeak = peakIn
        val outPeak = peakOut
        peakIn = 0
        peakOut = 0
        // Null after silence, or when no processed buffer has arrived since the last call.
        if (inPeak == 0 && outPeak == 0) return null
        return toDb(inPeak) to toDb(outPeak)
    }

    /**
     * The Int overload normalises raw magnitudes to full scale; the Double overload takes values
     * that are already linear. Both floor at −120 dB for zero.
     */
    private fun toDb(peak: Int): Double = if (peak <= 0) -120.0 else 20.0 * log10(peak / 32768.0)
    private fun toDb(linear: Double): Double = if (linear <= 0.0) -120.0 else 20.0 * log10(linear)
}
