/*
 * Holds two helpers for player HTTP handling: an interceptor step that retries a rejected ranged
 * request once without Range, and a Retry-After parser. Both keep all state in locals and
 * arguments.
 */
package com.melronor.android.player

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import kotlin.math.min

/**
 * Proceeds with [request]; when the server answers a ranged request with
 * 400 or 416, retries once without the Range header and reports the
 * status codes of both attempts to [onRetry]. State lives in locals per
 * call, never in the interceptor instance.
 */
internal inline fun proceedWithRangeFallback(
    chain: Interceptor.Chain,
    request: Request,
    onRetry: (token: String) -> Unit,
): Response {
    val first = chain.proceed(request)
    val code = first.code
    if ((code == 400 || code == 416) && request.header("Range") != null) {
        // The first response is closed so its connection is released before the chain proceeds a
        // second time.
        first.close()
        val stripped = request.newBuilder().apply { removeHeader("Range") }.build()
        val retried = chain.proceed(stripped)
        // Reported only after the retry returns, for example "416:200"; if the retry throws,
        // onRetry isn't called.
        onRetry(rangeRetryToken(code, retried.code))
        return retried
    }
    return first
}

/** The `first:retry` status-code token reported for a range retry. */
internal fun rangeRetryToken(first: Int, retry: Int): String = "$first:$retry"

/**
 * Retry-After in delta-seconds only (an HTTP-date value is dropped, never
 * guessed at), capped at one day; anything other than 1–9 digits, or no
 * header, gives null.
 *
 * Digits only: Kotlin's toLongOrNull would also accept a leading sign.
 */
internal fun retryAfterSeconds(header: String?): Long? {
    val trimmed = header?.trim()
    // Allowing at most nine digits keeps the parse within Long. For example, "120" gives 120,
    // "100000" gives 86400, and "-5" or an HTTP-date gives null.
    if (trimmed.isNullOrEmpty() || trimmed.length >= 10 || !trimmed.all { it.isDigit() }) return null
    return min(trimmed.toLongOrNull() ?: return null, 86_400L)
}
