/*
 * Holds back mpv video-decoder error messages seen before playback starts. It keeps one pending
 * message, which is reported only if playback begins without video output or fails.
 */
package com.melronor.android.player

import java.util.Locale

class MpvDecoderFallbackGate {
    private var pending: String? = null
    private var pendingIsDecoderChain = false

    fun hold(
        prefix: String,
        started: Boolean,
        message: String,
        decoderChain: Boolean,
    ): Boolean {
        if (started) return false

        val videoPath = prefix.lowercase(Locale.US).let { it == "vd" || it.startsWith("ffmpeg/video") }
        if (videoPath) {
            // The first message is kept, but a decoder-chain message replaces a pending one that
            // was not.
            if (pending == null || (decoderChain && !pendingIsDecoderChain)) {
                pending = message
                pendingIsDecoderChain = decoderChain
            }
            return true
        }
        return false
    }

    fun onPlaybackStart(videoOut: Boolean): String? {
        val failure = pending
        reset()
        return failure.takeIf { !videoOut }
    }

    fun reset() {
        pending = null
        pendingIsDecoderChain = false
    }

    fun takeOnFailure(): String? =
        pending.also {
            reset()
        }
}
