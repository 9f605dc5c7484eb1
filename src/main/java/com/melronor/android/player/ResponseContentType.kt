/*
 * Pulls a normalised type/subtype from a raw header map, returning null instead of a value that
 * doesn't fit the expected shape.
 */
package com.melronor.android.player

/**
 * The Content-Type MIME type from response headers, or null when absent or
 * malformed.
 */
internal object ResponseContentType {
    /**
     * Takes the first key matching case-insensitively and the last value under it. For example,
     * "Text/HTML; charset=utf-8" becomes "text/html"; the lowercasing is what lets the
     * lowercase-only pattern match.
     */
    fun mainType(headers: Map<out String?, List<String?>>?): String? = headers
        ?.entries
        ?.firstOrNull { it.key.equals("content-type", ignoreCase = true) }
        ?.value
        ?.lastOrNull()
        ?.substringBefore(';')
        ?.trim()
        ?.lowercase()
        ?.takeIf { it.matches(MAIN) }

    /** type/subtype shape — anything else is dropped. */
    private val MAIN = Regex("[a-z0-9][a-z0-9.+-]{0,30}/[a-z0-9][a-z0-9.+-]{0,40}")
}
