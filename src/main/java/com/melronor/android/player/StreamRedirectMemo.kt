/*
 * Short-circuits known redirect chains for GET requests. intercept first tries the remembered
 * final URL and falls back to the original request when that fails or looks expired. It records a
 * new mapping whenever a successful response ended at a different URL. All map access goes through
 * the synchronized helpers so concurrent calls can share one instance.
 */
package com.melronor.android.player

import java.io.IOException
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.internal.http.RealInterceptorChain

/**
 * Remembers, for up to [maxEntries] GET URLs, the final URL of a successful
 * (2xx) response that was reached through redirects, and requests that final
 * URL directly next time.
 *
 * A hit that fails with an I/O error or answers 401, 403, 404 or 410 is
 * forgotten and the original URL is requested again. URLs for which [skip]
 * returns true are never memoised.
 */
class StreamRedirectMemo(
    private val maxEntries: Int = 16,
    private val skip: (HttpUrl) -> Boolean = { false },
) : Interceptor {
    // Access order plus removeEldestEntry make this an LRU map: each lookup refreshes its entry,
    // and the least recently used entry is evicted once size passes maxEntries.
    private val memo = object : LinkedHashMap<HttpUrl, HttpUrl>(maxEntries, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<HttpUrl, HttpUrl>?): Boolean =
            size > maxEntries
    }

    @Synchronized private fun get(url: HttpUrl): HttpUrl? = memo[url]

    @Synchronized private fun put(from: HttpUrl, to: HttpUrl) {
        memo[from] = to
    }

    @Synchronized private fun drop(from: HttpUrl) {
        memo.remove(from)
    }

    @Synchronized fun clear() {
        memo.clear()
    }

    @Synchronized internal fun size(): Int = memo.size

    override fun intercept(chain: Interceptor.Chain): Response {
        val realChain = chain as RealInterceptorChain
        val request = realChain.request()
        val source = request.url
        if (request.method != "GET" || skip(source)) return realChain.proceed(request)
        val cached = get(source)
        if (cached != null) {
            var hit: Response? = null
            try {
                hit = realChain.proceed(request.newBuilder().url(cached).build())
            } catch (_: IOException) {
                drop(source)
            }
            if (hit != null) {
                // Any other status, including 5xx, is returned as it is and keeps the entry.
                if (hit.code !in EXPIRED_CODES) return hit
                hit.close()
                drop(source)
            }
        }
        val response = realChain.proceed(request)
        // This is the URL that produced the response, so it differs from source once redirects
        // were followed.
        val terminal = response.request.url
        if (response.isSuccessful && terminal != source) put(source, terminal)
        return response
    }

    companion object {
        private val EXPIRED_CODES = setOf(401, 403, 404, 410)
    }
}
