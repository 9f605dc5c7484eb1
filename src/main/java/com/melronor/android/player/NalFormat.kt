/*
 * Selects between start-code-prefixed and length-prefixed NAL unit framing.
 */
package com.melronor.android.player

/** Framing of H.264 NAL units: Annex B start codes or length-delimited. */
enum class NalFormat {
    ANNEX_B,
    LENGTH_DELIMITED,
}
