/*
 * Maps a playlist parse error plus the response Content-Type to the other manifest type, at most
 * once per load. The caller tracks alreadyRetried and reloads under the returned type.
 */
package com.melronor.android.player

/**
 * Decides whether a playlist parse failure should be retried once under the
 * format named by the response's Content-Type. A retry that also fails must
 * fail for real, never reload-loop.
 */
internal object PlaylistFormatRetry {
    /**
     * The type to retry a Dash↔HLS mismatch under, or null when no retry
     * applies: error code outside 3001–3004, already retried, no or
     * unclassifiable Content-Type, or the probed format is the current one.
     */
    fun retryType(
        errorCode: Int,
        observedContentType: String?,
        currentType: String?,
        alreadyRetried: Boolean,
    ): String? {
        if (alreadyRetried || errorCode !in 3001..3004 || observedContentType == null) return null
        // For example, "application/vnd.apple.mpegurl; charset=UTF-8" becomes
        // "application/vnd.apple.mpegurl", which matches hls.
        val type = observedContentType.substringBefore(';').trim().lowercase()
        val probed = when {
            "mpegurl" in type -> "hls"
            "dash+xml" in type -> "dash"
            else -> return null // anything else: no guessing
        }
        // Null when the probe agrees with the current type, because a reload under the same type
        // would fail the same way.
        return probed.takeIf { it != currentType }
    }
}
