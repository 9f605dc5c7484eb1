/*
 * Checks the smaller player helpers by their return values. It covers error-kind naming from cause
 * chains and codes, decoder limit words and a per-mime probe cache, a log throttle, a byte-rate
 * meter, and the manifest-type retry. It also covers subtitle cue placement, buffer and cache
 * sizing from the heap, and a load control that overrides its delegate by heap headroom. Times,
 * sizes and headroom are passed in directly, so no test depends on the clock or the real heap.
 */
package com.melronor.android.player

import androidx.media3.common.C
import androidx.media3.common.Timeline
import androidx.media3.exoplayer.LoadControl
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.exoplayer.source.MediaSource.MediaPeriodId
import java.io.IOException
import java.lang.reflect.Proxy
import java.net.UnknownHostException
import javax.net.ssl.SSLHandshakeException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Branches of the smaller player helpers where a slip changes what the player reports or does. */
@RunWith(RobolectricTestRunner::class)
class PlayerHelpersTest {
    @Test fun causeChainPrefersTheDeepestSpecificKind() {
        // The SSL handshake failure wins over the generic IOException wrapping it. Likewise the
        // host lookup failure two levels down gives dns.
        assertEquals("ssl", CauseChain.kind(IOException("wrap", SSLHandshakeException("bad cert"))))
        assertEquals("dns", CauseChain.kind(RuntimeException(IOException(UnknownHostException("nas")))))
        assertEquals("io", CauseChain.kind(IOException("plain")))
        // With a cause that names no kind, the code decides: 2007 gives cleartext. With no cause
        // at all, 2005 gives io, 3003 gives unsupported, and an unlisted code gives unknown.
        assertEquals("cleartext", CauseChain.kind(Exception("x"), 2007))
        assertEquals("io", CauseChain.kind(null, 2005))
        assertEquals("unsupported", CauseChain.kind(null, 3003))
        assertEquals("unknown", CauseChain.kind(null, 9999))
        val a = IOException("a")
        val b = IllegalStateException("b", a)
        // The two exceptions now cause each other, so the walk must stop at a repeat. kind still
        // ends as io, and names lists each exception once.
        a.initCause(b)
        assertEquals("io", CauseChain.kind(b))
        assertEquals(listOf("IllegalStateException", "IOException"), CauseChain.names(b))
    }

    @Test fun decoderLimitsWordsTokensAndOneProbePerMime() {
        // Without hardware decoding the word is nohw, whatever the other two flags say.
        assertEquals("nohw", DecoderLimits.limitWord(false, true, true))
        assertEquals("4k", DecoderLimits.limitWord(true, true, true))
        assertEquals("below1080p", DecoderLimits.limitWord(true, false, false))
        assertEquals("video/hevc", DecoderLimits.mimeFromMessage("Decoder init failed: c2.x, video/hevc, Format(...)"))
        // A mime the helper does not recognise yields null.
        assertNull(DecoderLimits.mimeFromMessage("video/x-unknown failed"))
        var probes = 0
        val cache = DecoderLimits.Cache()
        // The second call for the same mime is served from the cache, and the token joins the
        // short codec name with the probe result.
        repeat(2) { assertEquals("hevc:1080p", cache.capToken("video/hevc") { probes++; "1080p" }) }
        // An unknown mime returns null without running its probe, which leaves the count at one.
        assertNull(cache.capToken("video/x-unknown") { probes++; "4k" })
        assertEquals(1, probes)
    }

    @Test fun logThrottleDropsRepeatsAndCapsTheWindow() {
        // Trace: a at 0 passes. a at 499 repeats within 500 ms and is dropped. a at 500 passes. b
        // at 600 is the third admission in the window opened at 0. c at 700 would be a fourth and
        // is dropped. At 1000 a new window opens. Since b passes, the dropped repeat did not count
        // toward the cap.
        val t = LogThrottle(maxPerWindow = 3, windowMs = 1_000, repeatMs = 500)
        assertTrue(t.admit("a", 0))
        assertFalse(t.admit("a", 499))
        assertTrue(t.admit("a", 500))
        assertTrue(t.admit("b", 600))
        assertFalse(t.admit("c", 700))
        assertTrue(t.admit("c", 1_000))
    }

    @Test fun byteRateMeterCountsOnlyTheWindow() {
        val m = ByteRateMeter(windowMs = 4_000)
        // Before any bytes arrive there is no last-byte age.
        assertNull(m.lastByteAgoMs(0))
        m.add(4_000, 10_100)
        m.add(4_000, 11_900)
        // The negative count is ignored: at 12000 the 4 s window holds 8000 bytes, giving 2000 per
        // second.
        m.add(-5, 12_000)
        assertEquals(2_000L, m.bytesPerSecond(12_000))
        // At 14500 the window starts after 10500, leaving only the 4000 bytes at 11900, or 1000
        // per second. At 16000 the window starts at 12000, so even those are gone.
        assertEquals(1_000L, m.bytesPerSecond(14_500))
        assertEquals(0L, m.bytesPerSecond(16_000))
        // First-byte time is measured from the given start, 10100 minus 10000. A start later than
        // the first byte gives null.
        assertEquals(100L, m.firstByteMs(10_000))
        assertNull(m.firstByteMs(10_500))
        // The last byte counted is the one at 11900, so the ignored entry at 12000 was not taken
        // as an arrival.
        assertEquals(600L, m.lastByteAgoMs(12_500))
    }

    @Test fun playlistRetryOnlySwitchesManifestTypeOnce() {
        // Mime parameters and letter case are ignored, and a switch is offered only when the mime
        // names a type other than the one loaded.
        assertEquals("dash", PlaylistFormatRetry.retryType(3001, "application/dash+xml; charset=utf-8", "hls", false))
        assertEquals("hls", PlaylistFormatRetry.retryType(3004, "Application/X-MpegURL", "dash", false))
        // The same type, a retry already made, the code 2004, or a mime naming no manifest each
        // give null.
        assertNull(PlaylistFormatRetry.retryType(3001, "application/dash+xml", "dash", false))
        assertNull(PlaylistFormatRetry.retryType(3001, "application/dash+xml", "hls", true))
        assertNull(PlaylistFormatRetry.retryType(2004, "application/dash+xml", "hls", false))
        assertNull(PlaylistFormatRetry.retryType(3002, "text/html", "hls", false))
    }

    @Test fun subtitleCuesLandBottomTopOrHidden() {
        // -Float.MAX_VALUE is how media3 marks an unset cue dimension, and a fully unset styled
        // cue lands at the bottom.
        val unset = -Float.MAX_VALUE
        val r = SubtitleCueRegions
        assertEquals(r.BOTTOM, r.classify(unset, 0, unset, styled = true))
        assertEquals(r.BOTTOM, r.classify(0.9f, 0, 0.5f, styled = true))
        assertEquals(r.TOP, r.classify(0.05f, 0, 0.05f, styled = true))
        // A styled cue placed mid-screen is hidden rather than moved to an edge.
        assertEquals(r.HIDDEN, r.classify(0.3f, 0, 0.2f, styled = true))
        assertEquals(r.TOP, r.classify(0.2f, 0, unset, styled = false))
        // With the second argument 1, a negative value lands at the bottom and a positive one at
        // the top.
        assertEquals(r.BOTTOM, r.classify(-1f, 1, unset, styled = false))
        assertEquals(r.TOP, r.classify(2f, 1, unset, styled = false))
    }

    @Test fun loadProfileBuffersScaleWithHeapWithinBounds() {
        val mb = 1L shl 20
        // The target is 40 percent of the heap for 100 MB, capped at 256 MB for a 1 GB heap. It is
        // 48 MB when the flag is set and never below 32 MB.
        assertEquals(40 * mb.toInt(), mobileTargetBufferBytes(100 * mb, false))
        assertEquals(256 * mb.toInt(), mobileTargetBufferBytes(1024 * mb, false))
        assertEquals(48 * mb.toInt(), mobileTargetBufferBytes(1024 * mb, true))
        assertEquals(32 * mb.toInt(), mobileTargetBufferBytes(10 * mb, false))
        // The disk cache takes a tenth of the given space, between a 32 MB floor and a 512 MB cap;
        // a negative size gets the floor.
        assertEquals(32 * mb, exoDiskCacheBytes(-1))
        assertEquals(100 * mb, exoDiskCacheBytes(1000 * mb))
        assertEquals(512 * mb, exoDiskCacheBytes(100_000 * mb))
        assertEquals(MobileLoadControlProfile(180_000, 180_000, 6_000, 10_000, 100 * mb.toInt()), buildMobileLoadControlProfile(400 * mb))
    }

    @Test fun heapGuardLoadsBelowTheFloorOnHalfTheReserveAndOtherwiseNeedsAll() {
        val mb = 1L shl 20
        var wants = false
        var headroom = 60 * mb
        val delegate = Proxy.newProxyInstance(LoadControl::class.java.classLoader, arrayOf(LoadControl::class.java)) { _, m, _ ->
            if (m.name == "shouldContinueLoading") wants else null
        } as LoadControl
        val guard = HeapGuardedLoadControl(delegate, 96 * mb) { headroom }
        // The buffered duration is given in microseconds, hence the factor 1000 on milliseconds.
        fun loads(aheadMs: Long) = guard.shouldContinueLoading(
            LoadControl.Parameters(PlayerId.UNSET, Timeline.EMPTY, MediaPeriodId(Any()), 0, aheadMs * 1000, 1f, true, false, C.TIME_UNSET, C.TIME_UNSET),
        )
        // Half the 96 MB reserve is 48 MB. With 60 MB free and only 1.5 s buffered, loading
        // continues even though the delegate declines.
        assertTrue(loads(1_500))
        // With 3 s buffered the floor no longer applies, and the delegate's refusal stands.
        assertFalse(loads(3_000))
        headroom = 40 * mb
        wants = true
        // 40 MB is under half the reserve, so the delegate's yes is overridden even below the
        // floor.
        assertFalse(loads(1_500))
        headroom = 96 * mb
        // With the full reserve free, the delegate's yes passes through.
        assertTrue(loads(3_000))
        assertEquals(32 * mb, HeapGuardedLoadControl.reserveFor(256 * mb))
        // A 1 GB heap reserves a fifth of itself, 214,748,364 bytes after truncation, while a 256
        // MB heap gets 32 MB.
        assertEquals(204 * mb + 838_860, HeapGuardedLoadControl.reserveFor(1024 * mb))
    }
}
