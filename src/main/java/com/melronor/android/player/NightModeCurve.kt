/*
 * Holds the compressor and limiter constants, plus mpv filter strings that write the same values
 * out as literals. Changing a constant therefore needs the matching edit in the strings below.
 */
package com.melronor.android.player

/**
 * Night Mode compressor curve: the acompressor → alimiter settings shared
 * by mpv's lavfi filter string ([mpvAf]) and NightModeAudioProcessor.
 */
internal object NightModeCurve {
    /**
     * These are linear amplitudes: THRESHOLD is about −24 dBFS and LIMIT about −1 dBFS.
     */
    const val THRESHOLD = 0.0631
    const val RATIO = 4.0
    const val ATTACK_MS = 10.0
    const val RELEASE_MS = 200.0
    const val KNEE = 2.828
    /** Makeup gain applied after compression. */
    const val MAKEUP = 2.5
    const val LIMIT = 0.891
    /**
     * NightModeAudioProcessor doesn't read LIMITER_ATTACK_MS, since its limiter engages within the
     * frame; only the mpv string uses an attack value.
     */
    const val LIMITER_ATTACK_MS = 5.0
    const val LIMITER_RELEASE_MS = 50.0

    /** mpv audio filter for Night Mode alone. */
    val mpvAf =
        "lavfi=[acompressor=threshold=0.0631:ratio=4.0:attack=10.0:release=200.0" +
            ":knee=2.828:makeup=2.5:detection=rms:link=average," +
            "alimiter=limit=0.891:attack=5.0:release=50.0:level=0]"

    // Fragments of mpvAf for mpvAfFor's combined graphs.
    private val COMPRESSOR = "acompressor=threshold=0.0631:ratio=4.0:attack=10.0:release=200.0" +
        ":knee=2.828:makeup=2.5:detection=rms:link=average"
    private val LIMITER = "alimiter=limit=0.891:attack=5.0:release=50.0:level=0"

    /**
     * The lavfi af for the combination at hand. Stereo downmix pins the
     * layout with an explicit `aformat`; empty when neither applies.
     */
    fun mpvAfFor(night: Boolean, stereo: Boolean): String = when {
        // stereo is tested first. Both flags give aformat, compressor and limiter; stereo alone
        // gives aformat and limiter; night alone gives mpvAf.
        stereo && night ->
            "lavfi=[aformat=channel_layouts=stereo,$COMPRESSOR,$LIMITER]"
        stereo -> "lavfi=[aformat=channel_layouts=stereo,$LIMITER]"
        night -> mpvAf
        else -> ""
    }
}
