/*
 * Checks the retry delays and read timeouts by calling their rules with fixed inputs. It then runs
 * the OkHttp interceptors against loopback HttpServer instances that record each request's path,
 * Authorization and Range. Last it checks the text scrubber, the response token classifiers and
 * LoadFacts. The retry policy and the timeout tightener both depend on whether playback has
 * started; the policy reads this through a lambda it calls on each decision. Servers started for a
 * test are stopped after it.
 */
package com.melronor.android.player

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy.LoadErrorInfo
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Collections
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.Timeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Retry and timeout rules, the HTTP interceptors on a loopback server, and the evidence scrubbers. */
@RunWith(RobolectricTestRunner::class)
class PlayerNetRulesTest {
    // --- retries and timeouts ------------------------------------------------------------------

    @Test fun rateLimitedRetriesFollowRetryAfterThenBackOffWithinTheBudget() {
        val r = ConnectionRetryPolicy
        // Arguments are the Retry-After value, the attempt number and whether playback has
        // started. A one-second header is raised to 2 s, and 120 s, with spaces trimmed, is capped
        // at 60 s.
        assertEquals(2_000L, r.rateLimitedDelayMs("1", 1, false))
        assertEquals(60_000L, r.rateLimitedDelayMs(" 120 ", 1, false))
        // An HTTP-date value gives 10 s at attempt 2, and with no header attempt 3 waits 20 s.
        assertEquals(10_000L, r.rateLimitedDelayMs("Wed, 21 Oct 2026 07:28:00 GMT", 2, true))
        assertEquals(20_000L, r.rateLimitedDelayMs(null, 3, false))
        // Before playback starts, a fourth attempt ends retrying; once started, the same attempt
        // waits the 30 s cap.
        assertEquals(C.TIME_UNSET, r.rateLimitedDelayMs(null, 4, false))
        assertEquals(30_000L, r.rateLimitedDelayMs(null, 4, true))
        // At attempt 16 retrying stops even when a header is given.
        assertEquals(C.TIME_UNSET, r.rateLimitedDelayMs("5", 16, true))
    }

    @Test fun unrecoverableStatusesEndRetryingByPhase() {
        val r = ConnectionRetryPolicy
        // A 403 is retried with the base delay before playback starts and ends retrying after. A
        // 410 ends retrying even before start.
        assertEquals(1_000L, r.retryDelayMs(1_000, 1, started = false, httpStatus = 403))
        assertEquals(C.TIME_UNSET, r.retryDelayMs(1_000, 1, started = true, httpStatus = 403))
        assertEquals(C.TIME_UNSET, r.retryDelayMs(1_000, 1, started = false, httpStatus = 410))
        // Before start a fourth attempt stops, yet after start a 500 at attempt 15 still gets the
        // base delay.
        assertEquals(C.TIME_UNSET, r.retryDelayMs(1_000, 4, started = false))
        assertEquals(1_000L, r.retryDelayMs(1_000, 15, started = true, httpStatus = 500))
        // An unset base delay stays unset.
        assertEquals(C.TIME_UNSET, r.retryDelayMs(C.TIME_UNSET, 1, started = true))
        // Media loads get at least 15 retries, while manifests keep the count given.
        assertEquals(15, r.minimumRetries(C.DATA_TYPE_MEDIA, 3))
        assertEquals(3, r.minimumRetries(C.DATA_TYPE_MANIFEST, 3))
    }

    @Test fun policyReadsRetryAfterAndThePlaybackPhase() {
        var started = false
        // The lambda is read on every decision, so flipping started below moves the policy into
        // the playing phase.
        val policy = ConnectionRetryPolicy { started }
        fun info(code: Int, headers: Map<String, List<String>>, count: Int): LoadErrorInfo {
            val spec = DataSpec(Uri.parse("http://127.0.0.1/seg.ts"))
            // The response code exception carries the headers, so the policy can read Retry-After
            // from it.
            val e = HttpDataSource.InvalidResponseCodeException(code, null, null, headers, spec, ByteArray(0))
            return LoadErrorInfo(LoadEventInfo(1, spec, 0), MediaLoadData(C.DATA_TYPE_MEDIA), e, count)
        }
        // The lower-case header name is still found, and 7 s is used as given.
        assertEquals(7_000L, policy.getRetryDelayMsFor(info(429, mapOf("retry-after" to listOf("7")), 1)))
        // Before start, attempt 4 on a 429 ends retrying; after start the same input waits 30 s.
        assertEquals(C.TIME_UNSET, policy.getRetryDelayMsFor(info(429, emptyMap(), 4)))
        assertTrue(policy.getRetryDelayMsFor(info(503, emptyMap(), 2)) > 0)
        started = true
        assertEquals(30_000L, policy.getRetryDelayMsFor(info(429, emptyMap(), 4)))
        // After start, a 403 ends retrying at once.
        assertEquals(C.TIME_UNSET, policy.getRetryDelayMsFor(info(403, emptyMap(), 1)))
    }

    @Test fun tightenerCutsOpenReadTimeoutsOnceStarted() {
        // The read timeout halves once playback has started.
        assertEquals(30_000, PlaybackTimeouts.readTimeoutMs(false))
        assertEquals(15_000, PlaybackTimeouts.readTimeoutMs(true))
        val t = PlaybackTimeouts.Tightener()
        val open = Timeout().timeout(30, TimeUnit.SECONDS)
        // Tracked timeouts are cut from 30 s to 15 s when onStarted runs.
        t.track(open)
        t.onStarted()
        assertEquals(TimeUnit.SECONDS.toNanos(15), open.timeoutNanos())
        val forgotten = Timeout().timeout(30, TimeUnit.SECONDS)
        t.track(forgotten)
        // reset forgets tracked timeouts, so the later onStarted leaves this one at 30 s.
        t.reset()
        t.onStarted()
        assertEquals(TimeUnit.SECONDS.toNanos(30), forgotten.timeoutNanos())
    }

    // --- interceptors on a loopback server -----------------------------------------------------

    private val seen: MutableList<String> = Collections.synchronizedList(mutableListOf())
    /**
     * Every server started by server, kept so stopServers can stop them after the test.
     */
    private val servers = mutableListOf<HttpServer>()

    @After fun stopServers() = servers.forEach { it.stop(0) }

    /**
     * Starts a loopback server on a free port. It logs each request's path, Authorization and
     * Range to seen, writing null when a header is absent, then lets handle reply. It returns
     * host:port.
     */
    private fun server(handle: (HttpExchange) -> Unit): String {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/") { ex ->
            seen += "${ex.requestURI.path} ${ex.requestHeaders.getFirst("Authorization")} ${ex.requestHeaders.getFirst("Range")}"
            handle(ex)
            // Closing the exchange after handle ends the response even when handle only sent
            // headers.
            ex.close()
        }
        s.start()
        servers += s
        return "127.0.0.1:${s.address.port}"
    }

    private fun reply(ex: HttpExchange, code: Int, location: String? = null) {
        location?.let { ex.responseHeaders.add("Location", it) }
        // -1 tells HttpServer the response has no body.
        ex.sendResponseHeaders(code, -1)
    }

    /**
     * Returns only the status code, and use closes the response.
     */
    private fun OkHttpClient.get(url: String, range: String? = null) =
        newCall(Request.Builder().url(url).apply { range?.let { header("Range", it) } }.build()).execute().use { it.code }

    @Test fun credentialsLeaveTheUrlAndGoOnlyToTheirOrigin() {
        val a = server { reply(it, 200) }
        val b = server { reply(it, 200) }
        // The user and password are percent-escaped in the URL. split returns the URL without
        // them, plus a scope for the interceptor.
        val split = StreamUrlCredentials.split("http://us%40er:p%3Ass@$a/v.mkv?x=1")
        assertEquals("http://$a/v.mkv?x=1", split.url)
        // redact masks the user info inside free text.
        assertEquals("see http://***@$a/v", StreamUrlCredentials.redact("see http://bob:pw@$a/v"))
        // A non-HTTP scheme comes back unchanged with a null scope.
        assertEquals(StreamUrlCredentials.Split("ftp://u:p@h/x", null), StreamUrlCredentials.split("ftp://u:p@h/x"))

        val interceptor = StreamCredentialInterceptor().apply { scope = split.scope }
        val client = OkHttpClient.Builder().addInterceptor(interceptor).build()
        client.get(split.url)
        client.get("http://$b/other")
        // Only the server matching the scope's origin receives a Basic header; the other server
        // gets none, and neither request carries a Range.
        assertEquals(listOf("/v.mkv Basic dXNAZXI6cDpzcw== null", "/other null null"), seen)
    }

    @Test fun redirectMemoGoesStraightToTheFinalUrlUntilItExpires() {
        var finalCode = 200
        lateinit var host: String
        // lateinit lets the handler refer to the server's own address.
        host = server { ex -> if (ex.requestURI.path == "/start") reply(ex, 302, "http://$host/final") else reply(ex, finalCode) }
        val client = OkHttpClient.Builder().addInterceptor(StreamRedirectMemo()).build()

        assertEquals(200, client.get("http://$host/start"))
        // The memo sends the second request straight to /final, skipping /start.
        assertEquals(200, client.get("http://$host/start"))
        finalCode = 410
        // When /final answers 410, the request starts over at /start, which redirects to /final
        // again and yields the 410.
        assertEquals(410, client.get("http://$host/start"))
        // Paths only, in order: two for the first request, one for the second, three for the
        // third.
        assertEquals(listOf("/start", "/final", "/final", "/final", "/start", "/final"), seen.map { it.substringBefore(' ') })
    }

    @Test fun rejectedRangeIsRetriedOnceWithoutIt() {
        // Any request with a Range gets 416; one without gets 200.
        val host = server { ex -> reply(ex, if (ex.requestHeaders.getFirst("Range") != null) 416 else 200) }
        val tokens = mutableListOf<String>()
        val client = OkHttpClient.Builder()
            .addInterceptor(Interceptor { chain -> proceedWithRangeFallback(chain, chain.request()) { tokens += it } })
            .build()
        assertEquals(200, client.get("http://$host/seg", range = "bytes=100-"))
        // The callback gets one token: the rejected status, then the status of the retry.
        assertEquals(listOf("416:200"), tokens)
        // The retry repeats the path without the Range header.
        assertEquals(listOf("/seg null bytes=100-", "/seg null null"), seen)
        // A Retry-After longer than a day is capped at 86,400 s, and a negative one gives null.
        assertEquals(86_400L, retryAfterSeconds("100000"))
        assertNull(retryAfterSeconds("-5"))
    }

    // --- evidence ------------------------------------------------------------------------------

    @Test fun scrubRemovesEveryIdentifyingCategoryFromRealLogLines() {
        val lines = listOf(
            "HttpDataSource\$InvalidResponseCodeException: Response code: 403 from https://media.example.com/v/abc.mkv?api_key=123",
            "<b>Playback</b> of \"The Movie (2019).mkv\" failed: C:\\Users\\bob\\film.mkv hash 9f86d081884c7d659a2feaa0c55ad015",
            "user bob@example.org token=eyJhbGciOiJIUzI1NiJ9.eyJzdWIiOiIxIn0.abc from fe80::1c2b:3fff:fe4a:12 and 10.0.0.5:8096",
            "java.net.SocketTimeoutException: timeout reaching cdn-3.streams.example.net id a9x7k2m4q8w1z5r3t6 card 4111-1111-1111-1111",
            "magnet:?xt=urn:btih:ABCDEFGHIJKLMNOPQRSTUVWXYZ234567ABCD Cookie: sid=Ym9iOnB3 Episode.S01E02.mp4",
        )
        val out = lines.map { EvidenceScrub.scrub(it) }
        // Fragments that must not appear in any scrubbed line.
        val leaks = listOf(
            "example", "api_key=123", "Movie", "bob", "9f86d08", "eyJ", "fe80", "10.0.0.5", "8096",
            "cdn-3", "a9x7k2m4", "4111", "btih", "Ym9i", "S01E02",
        )
        for (leak in leaks) assertFalse("$leak in $out", out.any { leak in it })
        // Everything after from is removed, while the exception name and status code stay.
        assertEquals("HttpDataSource\$InvalidResponseCodeException: Response code: 403 from", out[0])
        // HTML tags, the quoted title and the Windows path are dropped, and the hex hash becomes
        // <hash>.
        assertEquals("Playback of failed: hash <hash>", out[1])
        // The e-mail address becomes <email>; the token value, the IPv6 and IPv4 addresses and the
        // port are dropped.
        assertEquals("user <email> token from and", out[2])
        // The host name and the long id are dropped, and the card number becomes <redacted>.
        assertEquals("java.net.SocketTimeoutException: timeout reaching id card <redacted>", out[3])
        // The magnet link becomes <magnet>; the cookie header keeps only its name, in lower case,
        // and the episode file name is gone.
        assertEquals("<magnet> cookie", out[4])
    }

    @Test fun scrubNeverGrowsItsInput() {
        assertEquals("a", EvidenceScrub.scrub("a"))
        // null gives the empty string.
        assertEquals("", EvidenceScrub.scrub(null))
        val long = "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED 2001 ".repeat(200)
        // 200 repeats of an error line; the scrubbed text may be shorter but never longer.
        assertTrue(EvidenceScrub.scrub(long).length <= long.length)
    }

    @Test fun tokensClassifyTypesLengthsServersAndBodies() {
        val t = EvidenceTokens
        val classes = mapOf(
            "application/vnd.apple.mpegurl" to "playlist", "application/dash+xml" to "playlist",
            "application/vnd.ms-sstr+xml" to "playlist", "video/mp4; codecs=avc1" to "video",
            "application/mp4" to "video", "application/x-matroska" to "video",
            "application/octet-stream" to "binary", "text/html; charset=utf-8" to "html",
            "application/json" to "json", "text/plain" to "text", "image/png" to "other",
        )
        // The content type is the assertion message, so a failure names the mismatched type.
        for ((ct, cls) in classes) assertEquals(ct, cls, t.contentTypeClass(ct))
        assertEquals(1234L, t.contentLength(" 1234 "))
        // Empty, negative, non-digit, and a value too large for a Long are each rejected.
        for (bad in listOf("", "-1", "12a", "99999999999999999999")) assertNull(bad, t.contentLength(bad))
        // Data type 1 gives media, and sub when the second argument is 3; an unlisted type gives
        // other.
        assertEquals(listOf("sub", "media", "init", "drm", "manifest", "other"),
            listOf(t.dataType(1, 3), t.dataType(1), t.dataType(2), t.dataType(3), t.dataType(4), t.dataType(7)))
        // Only recognised server names are kept, in lower case and without the version; anything
        // else is other.
        assertEquals(listOf("nginx", "kestrel", "other", "other"),
            listOf("nginx/1.25.3", "Kestrel", "Microsoft-IIS/10.0", "/odd").map { t.serverToken(it) })
        // For HTML the tags are stripped and the text kept; a video type gives no snippet.
        assertEquals("Forbidden", t.bodySnippet("<html><body>Forbidden</body></html>".toByteArray(), "text/html"))
        assertNull(t.bodySnippet("Forbidden".toByteArray(), "video/mp4"))
    }

    @Test fun loadFactsKeepOnlyValuesInRange() {
        val facts = LoadFacts.of(
            status = 429,
            headers = mapOf(
                "Content-Type" to listOf("Text/Plain; charset=utf-8"), "content-length" to listOf("17"),
                "Server" to listOf("cloudflare"), "Retry-After" to listOf("30"),
            ),
            body = "Too many requests from 10.0.0.7".toByteArray(),
            bytesLoaded = -1, loadMs = 40, dataType = C.DATA_TYPE_MEDIA, trackType = C.TRACK_TYPE_VIDEO,
        )
        // The content type is lower-cased without its parameters, and header names match in any
        // case. bytesLoaded of -1 becomes null. The body snippet stops before the address, and
        // Retry-After gives 30.
        assertEquals(
            LoadFacts(429, "text/plain", 17, "cloudflare", null, 40, "media", "Too many requests from", 30),
            facts,
        )
    }
}
