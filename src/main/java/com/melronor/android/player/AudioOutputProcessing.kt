/*
 * Builds a Media3 ChannelMixingMatrix that folds 1 to 8 input channels into stereo, and lists the
 * audio MIME types treated as bitstream formats.
 */
package com.melronor.android.player

import androidx.media3.common.audio.ChannelMixingMatrix

private const val C = 0.7071f // -3 dB

internal val BITSTREAM_MIMES = setOf(
    "audio/ac3", "audio/eac3", "audio/eac3-joc",
    "audio/ac4", "audio/true-hd", "audio/vnd.dts", "audio/vnd.dts.hd", "audio/vnd.dts.hd;profile=lbr",
    "audio/vnd.dts.uhd;profile=p2"
)

/** Builds a stereo downmix matrix from the (left, right) gains of each input channel. */
fun stereoMatrix(inputChannels: Int): ChannelMixingMatrix {
    val rows = stereoRows(inputChannels)
    // The matrix is laid out per input channel: index i belongs to input i/2, with the left gain
    // at even i and the right gain at odd i. For example, with 6 inputs index 7 is input 3 (lfe),
    // right gain 0.5.
    return ChannelMixingMatrix(inputChannels, 2, FloatArray(inputChannels * 2) { i ->
        val (l, r) = rows[i / 2]
        if (i % 2 == 0) l else r
    })
}

private fun stereoRows(n: Int): List<Pair<Float, Float>> {
    val left = 1f to 0f
    val right = 0f to 1f
    val centre = C to C
    val lfe = 0.5f to 0.5f
    val surroundLeft = C to 0f
    val surroundRight = 0f to C
    // Each list holds one (left, right) pair per input channel, in channel order (for 6.1: front
    // left/right, centre, LFE, back left/right, back centre). Counts outside 1..8, such as 0,
    // throw IllegalArgumentException.
    return when (n) {
        1 -> listOf(centre)
        2 -> listOf(left, right)
        3 -> listOf(left, right, centre)
        4 -> listOf(left, right, surroundLeft, surroundRight)
        5 -> listOf(left, right, centre, surroundLeft, surroundRight)
        6 -> listOf(left, right, centre, lfe, surroundLeft, surroundRight)
        7 -> listOf(left, right, centre, lfe, surroundLeft, surroundRight, centre)
        8 -> listOf(left, right, centre, lfe, surroundLeft, surroundRight, surroundLeft, surroundRight)
        else -> throw IllegalArgumentException("no stereo matrix for $n channels")
    }
}
