/*
 * Wraps another AudioSink, forwarding everything except format-support queries, which report
 * bitstream MIME types as unsupported while active() is true. active is evaluated on every query,
 * so the caller's flag applies at the next format check.
 */
package com.melronor.android.player

import androidx.media3.common.Format
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.ForwardingAudioSink

/**
 * Keeps bitstream passthrough off while [active] returns true: bitstream
 * formats are reported as unsupported, so the renderer decodes them to PCM
 * instead of passing them through.
 */
internal class PassthroughBlockingSink(
    sink: AudioSink,
    private val active: () -> Boolean,
) : ForwardingAudioSink(sink) {

    /**
     * A format counts as bitstream only if its sampleMimeType is in BITSTREAM_MIMES.
     */
    private fun isBlocked(format: Format): Boolean =
        active() && format.sampleMimeType in BITSTREAM_MIMES

    override fun getFormatSupport(format: Format): Int =
        if (isBlocked(format)) AudioSink.SINK_FORMAT_UNSUPPORTED else super.getFormatSupport(format)

    /**
     * Both overrides give the same answer, so callers asking either question see a consistent
     * result.
     */
    override fun supportsFormat(format: Format): Boolean =
        !isBlocked(format) && super.supportsFormat(format)
}
