/*
 * Maps a subtitle cue's placement values to one of three region codes through classify, the only
 * public entry point. A cue with no line goes to the bottom. Styled cues are kept only in a
 * bottom-centre window or at exact SSA default lines. Unstyled cues are split by how their line
 * value is measured. Nothing is stored, so calls can come from any thread in any order.
 */
package com.melronor.android.player

/**
 * Pure helpers deciding which region of the screen a subtitle cue belongs to, based on its
 * `line`/`lineType`/`position` values. Plain JVM logic with no Android dependencies.
 */
object SubtitleCueRegions {
    /**
     * Region codes returned by classify; callers compare against these ints, so the three values
     * must stay distinct.
     */
    const val BOTTOM = 0
    const val TOP = 1
    const val HIDDEN = 2

    // Same values as media3's `Cue.LINE_TYPE_FRACTION` / `Cue.LINE_TYPE_NUMBER`.
    private const val LINE_TYPE_FRACTION = 0
    private const val LINE_TYPE_NUMBER = 1

    // Same value as media3's `Cue.DIMEN_UNSET`.
    private const val DIMEN_UNSET = -Float.MAX_VALUE

    // Line/position values treated as default SSA/ASS placements (top, middle, bottom).
    private val SSA_DEFAULTS = floatArrayOf(0.05f, 0.50f, 0.95f)

    /**
     * The 0.001 tolerance absorbs float rounding: 0.9504 matches 0.95 but 0.952 does not. An unset
     * value also counts as a default, so an unset position does not block the SSA checks in
     * classify.
     */
    private fun isSsaDefault(value: Float): Boolean {
        if (value == DIMEN_UNSET) return true
        for (d in SSA_DEFAULTS) {
            if (kotlin.math.abs(d - value) < 0.001f) return true
        }
        return false
    }

    /**
     * `true` when both `line` and `position` are set and place the cue near the bottom centre of
     * the frame.
     */
    private fun isBottomCentre(line: Float, position: Float): Boolean =
        line != DIMEN_UNSET &&
            position != DIMEN_UNSET &&
            position in 0.35f..0.65f &&
            line in 0.80f..1.0f

    /**
     * Classifies a single cue as [BOTTOM], [TOP] or [HIDDEN]. Styled cues are only kept when they
     * sit at the bottom centre or at a default SSA top/bottom line; any other styled placement is
     * [HIDDEN].
     */
    fun classify(line: Float, lineType: Int, position: Float, styled: Boolean): Int {
        // No explicit placement at all -- treated as bottom.
        if (line == DIMEN_UNSET) return BOTTOM
        if (styled) {
            if (isBottomCentre(line, position)) return BOTTOM
            val isDefaultAbsolute = isSsaDefault(line) && isSsaDefault(position)
            if (isDefaultAbsolute) {
                // A line at the middle default of 0.50 passes isDefaultAbsolute but matches
                // neither check, so it falls through to HIDDEN.
                if (kotlin.math.abs(line - 0.95f) < 0.001f) return BOTTOM
                if (kotlin.math.abs(line - 0.05f) < 0.001f) return TOP
            }
            return HIDDEN
        }
        // Examples: a fraction of 0.5 gives BOTTOM, line number 0 gives TOP, line number -1 gives
        // BOTTOM, and any other lineType gives BOTTOM.
        return when (lineType) {
            // Fraction of the frame height; the upper half counts as top.
            LINE_TYPE_FRACTION -> if (line < 0.5f) TOP else BOTTOM
            // Non-negative line numbers count from the top, negative ones from the bottom.
            LINE_TYPE_NUMBER -> if (line >= 0f) TOP else BOTTOM
            else -> BOTTOM
        }
    }
}
