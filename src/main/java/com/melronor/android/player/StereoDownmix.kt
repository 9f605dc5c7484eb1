/*
 * Turns multichannel 16-bit PCM into stereo inside a Media3 audio pipeline and limits the summed
 * peaks. onConfigure uses enabled and the input format to decide whether the processor is active.
 * onFlush then builds the mixing matrix and resets the limiter. queueInput mixes each frame
 * through that matrix, or copies the bytes unchanged when no matrix was built. The limiter gain
 * carries across frames and calls until the next flush.
 */
package com.melronor.android.player

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import androidx.media3.common.audio.ChannelMixingMatrix
import androidx.media3.common.util.UnstableApi
import java.nio.ByteBuffer
import kotlin.math.abs

/**
 * Downmixes 16-bit PCM with 1 to 8 channels (other than stereo) to stereo, with
 * a peak limiter whose gain drops at once and recovers over about 50 ms so the
 * summed output does not clip.
 */
@androidx.annotation.OptIn(UnstableApi::class)
class StereoDownmix : BaseAudioProcessor() {
    /**
     * Read only in onConfigure, so a change takes effect at the next configure and not on audio
     * already flowing.
     */
    @Volatile var enabled: Boolean = false

    private var matrix: ChannelMixingMatrix? = null
    private var gain = 1f
    private var release = 1f

    override fun onConfigure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat {
        val channels = inputAudioFormat.channelCount
        // Returning NOT_SET leaves the processor inactive, so stereo input, a disabled processor,
        // and any other encoding or channel count pass through untouched.
        if (!enabled || channels == 2 || channels !in 1..8 || inputAudioFormat.encoding != C.ENCODING_PCM_16BIT) {
            return AudioProcessor.AudioFormat.NOT_SET
        }
        return AudioProcessor.AudioFormat(
            inputAudioFormat.sampleRate,
            2,
            inputAudioFormat.encoding,
        )
    }

    override fun onFlush() {
        matrix = if (isActive) stereoMatrix(inputAudioFormat.channelCount) else null
        val sampleRate = inputAudioFormat.sampleRate
        // This is the fraction of the remaining gap the gain closes per frame while recovering. At
        // 48000 Hz it is 1/(48000*0.05) = 1/2400, and rates below 20 Hz would give more than 1, so
        // it is capped.
        release = if (sampleRate <= 0) 1f else (1.0 / (sampleRate * 0.05)).toFloat().coerceAtMost(1f)
        gain = 1f
    }

    override fun queueInput(inputBuffer: ByteBuffer) {
        val currentMatrix = matrix ?: run {
            val out = replaceOutputBuffer(inputBuffer.remaining())
            out.put(inputBuffer)
            out.flip()
            return
        }
        val channels = currentMatrix.inputChannelCount
        val frameCount = inputBuffer.remaining() / (channels * 2)
        val out = replaceOutputBuffer(frameCount * 4)
        val sample = FloatArray(channels)

        for (frame in 0 until frameCount) {
            for (channel in 0 until channels) sample[channel] = inputBuffer.short.toFloat()

            var left = 0f
            var right = 0f
            for (channel in 0 until channels) {
                left += sample[channel] * currentMatrix.getMixingCoefficient(channel, 0)
                right += sample[channel] * currentMatrix.getMixingCoefficient(channel, 1)
            }

            val limit = 29196.287f
            val peak = maxOf(abs(left), abs(right))
            // A peak twice the limit gives a target of 0.5. A lower target takes effect at once,
            // while a higher one is approached by the release fraction each frame.
            val target = if (peak > limit) limit / peak else 1f
            gain = if (target < gain) target else gain + (target - gain) * release

            out.putShort((left * gain).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort())
            out.putShort((right * gain).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort())
        }

        inputBuffer.position(inputBuffer.limit())
        out.flip()
    }
}
