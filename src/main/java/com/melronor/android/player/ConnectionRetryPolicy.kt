/*
 * Decides whether and when ExoPlayer retries a failed load, and gives up by returning C.TIME_UNSET
 * so the error passes to the player. The overrides only gather inputs and delegate to pure
 * companion functions, so the rules can be exercised without a player. The started callback is
 * read on every delay request. Once it turns true, the retry budget and the set of HTTP statuses
 * that end retrying switch from the startup rules to the playback rules.
 */
package com.melronor.android.player

import androidx.media3.common.C
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

/**
 * Bounds ExoPlayer's connection retries.
 *
 * Media segments get a fixed retry budget, a 429 honours the server's
 * Retry-After, and once a budget is spent (or the HTTP status cannot recover)
 * the delay is C.TIME_UNSET so the error is surfaced to the player.
 */
class ConnectionRetryPolicy(
    private val started: () -> Boolean
) : DefaultLoadErrorHandlingPolicy() {

    /**
     * Only the media data type is raised to PLAYING_RETRIES, in either phase; manifests and other
     * data types keep the superclass's default count.
     */
    override fun getMinimumLoadableRetryCount(dataType: Int): Int {
        val base = super.getMinimumLoadableRetryCount(dataType)
        return minimumRetries(dataType, base)
    }

    override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
        // A failure that is not an HTTP status error leaves http null, so it skips the 429 branch
        // and reaches retryDelayMs with a null status, which matches neither status set.
        val http = loadErrorInfo.exception as? HttpDataSource.InvalidResponseCodeException
        if (http?.responseCode == 429) {
            // Rate limited: pace the retry by the server's Retry-After.
            return rateLimitedDelayMs(
                retryAfterHeader(http.headerFields),
                loadErrorInfo.errorCount,
                started(),
            )
        }
        return retryDelayMs(
            super.getRetryDelayMsFor(loadErrorInfo),
            loadErrorInfo.errorCount,
            started(),
            http?.responseCode,
        )
    }

    companion object {
        /** Retry budget once playback has started. */
        const val PLAYING_RETRIES = 15
        /** Retry budget before playback has started. */
        const val STARTUP_RETRIES = 3

        /** HTTP statuses that are not retried once playback has started. */
        private val EXPIRED_STATUSES = setOf(403, 404, 410)

        /** HTTP statuses that are not retried during startup. */
        private val GONE_STATUSES = setOf(404, 410)

        /** Media segments get [PLAYING_RETRIES]; other data types keep the base count. */
        fun minimumRetries(dataType: Int, baseCount: Int): Int =
            if (dataType == C.DATA_TYPE_MEDIA) PLAYING_RETRIES else baseCount

        /** Retry delay after a 429: the server's Retry-After (seconds) clamped to
         *  [2s, 60s], otherwise exponential backoff from 5s capped at 30s.
         *  Returns C.TIME_UNSET once the retry budget is spent. */
        fun rateLimitedDelayMs(retryAfter: String?, errorCount: Int, started: Boolean): Long {
            val budget = if (started) PLAYING_RETRIES else STARTUP_RETRIES
            // The errorCount is compared strictly, so during startup the third error is still
            // retried and the fourth gives up.
            if (errorCount > budget) return C.TIME_UNSET
            // Only a whole number of seconds parses; any other form, such as an HTTP date, yields
            // null and falls through to backoff. For example "1" clamps up to 2000 ms and "120"
            // down to 60000 ms.
            val commanded = retryAfter?.trim()?.toLongOrNull()
            if (commanded != null) return (commanded * 1000L).coerceIn(2_000L, 60_000L)
            // The shift amount is clamped to 0..3: errorCount 1, 2 and 3 give 5000, 10000 and
            // 20000 ms, while 4 or more gives 40000, which the cap below cuts to 30000.
            val backoffMs = 5_000L shl (errorCount - 1).coerceIn(0, 3)
            return minOf(backoffMs, 30_000L)
        }

        /** Case-insensitive Retry-After lookup from the response header map. */
        fun retryAfterHeader(headers: Map<String, List<String>>): String? =
            headers.entries
                .firstOrNull { it.key.equals("Retry-After", ignoreCase = true) }
                ?.value?.firstOrNull()

        /** Gives up (C.TIME_UNSET) when the default policy does, when [httpStatus]
         *  cannot recover in the current phase (403/404/410 during playback,
         *  404/410 during startup), or once the retry budget is spent; otherwise
         *  keeps the default delay. */
        fun retryDelayMs(
            defaultDelayMs: Long,
            errorCount: Int,
            started: Boolean,
            httpStatus: Int? = null,
        ): Long {
            // The default policy's own give-up is checked first, so it always wins. A 403 ends
            // retrying only after playback has started, and a null status never matches either
            // set.
            if (defaultDelayMs == C.TIME_UNSET) return C.TIME_UNSET
            if (started && httpStatus in EXPIRED_STATUSES) return C.TIME_UNSET
            if (!started && httpStatus in GONE_STATUSES) return C.TIME_UNSET
            val budget = if (started) PLAYING_RETRIES else STARTUP_RETRIES
            if (errorCount > budget) return C.TIME_UNSET
            return defaultDelayMs
        }
    }
}
