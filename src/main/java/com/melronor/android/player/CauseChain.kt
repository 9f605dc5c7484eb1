/*
 * Maps a throwable, plus an optional Media3 error code, to a short kind label such as "ssl" or
 * "decoder", and lists the class names in its cause chain. kind tries class-name matches on every
 * link from the innermost out, then generic IO and runtime buckets, then the numeric code, and
 * finally "unknown". names passes the same chain through simpleName and a format filter.
 */
package com.melronor.android.player

import androidx.media3.common.PlaybackException
import java.io.IOException

/**
 * Classifies a Media3 throwable by its whole cause chain, so a wrapped cleartext/SSL/parser error is not
 * lost behind Media3's generic network codes.
 */
object CauseChain {
    private const val MAX_NAMES = 6
    private const val MAX_DEPTH = 8
    /**
     * Names with characters other than word characters, or longer than 48, are dropped from names.
     */
    private val NAME = Regex("""^\w{1,48}$""")
    private val NET = setOf("ConnectException", "SocketException", "NoRouteToHostException", "ProtocolException", "EOFException")

    private fun chain(top: Throwable?): List<Throwable> {
        val out = mutableListOf<Throwable>()
        var t = top
        // Cap depth and bail on a repeat so a cause cycle cannot loop forever.
        while (t != null && out.size < MAX_DEPTH && out.none { it === t }) { out += t; t = t.cause }
        // The list runs outermost first and holds at most MAX_DEPTH links.
        return out
    }

    /** The most SPECIFIC kind anywhere in the chain wins, so a wrapped allow-list hit outranks a generic outer IO. */
    fun kind(top: Throwable?, errorCode: Int? = null): String {
        val chain = chain(top)
        // asReversed starts at the innermost cause, so the deepest specific match wins. For
        // example, an IOException wrapping SSLHandshakeException gives "ssl".
        for (t in chain.asReversed()) specificKind(t)?.let { return it }
        // Generic buckets only after no specific type matched anywhere in the chain.
        for (t in chain.asReversed()) return when {
            t is IOException -> "io"
            t is RuntimeException || t is Error -> "runtime"
            else -> continue
        }
        // Reached only when no link is IO, runtime or Error, for example a plain Exception or a
        // null top.
        errorCode?.let { codeKind(it) }?.let { return it }
        return "unknown"
    }

    /**
     * Exact codes come before the ranges that contain them, so 2007 gives "cleartext" while 2005
     * gives "io", and 3003 gives "unsupported" while 3001 gives "parser".
     */
    fun codeKind(code: Int): String? = when (code) {
        PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW -> "behind_live"
        PlaybackException.ERROR_CODE_TIMEOUT -> "timeout"
        PlaybackException.ERROR_CODE_FAILED_RUNTIME_CHECK -> "runtime"
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> "net"
        PlaybackException.ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE -> "parser"
        PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS -> "http"
        PlaybackException.ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED -> "cleartext"
        in 2000..2999 -> "io"
        PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED, PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED -> "unsupported"
        in 3000..3999 -> "parser"
        in 4000..4999 -> "decoder"
        in 5000..5999 -> "audio"
        in 6000..6999 -> "drm"
        else -> null
    }

    /** One throwable's own kind, or null when its class gives no signal. */
    private fun specificKind(t: Throwable): String? {
        var c: Class<*>? = t.javaClass
        // Walks superclasses up to, but not including, Throwable, so a subclass inherits its
        // parent's kind. A class extending SocketTimeoutException gives "timeout".
        while (c != null && c != Throwable::class.java) {
            nameKind(c.name.substringAfterLast('.'))?.let { return it }
            c = c.superclass
        }
        return null
    }

    internal fun nameKind(segment: String): String? {
        // nestedShort drops any outer class. The codec and audio-sink tests use the full segment,
        // so for them the outer class matters.
        val nestedShort = segment.substringAfterLast('$')
        return when {
            nestedShort == "InvalidResponseCodeException" -> "http"
            nestedShort == "CleartextNotPermittedException" -> "cleartext"
            nestedShort == "UnknownHostException" -> "dns"
            // The first matching arm wins; "SocketTimeoutException" becomes "timeout" here rather
            // than "net" below.
            nestedShort.startsWith("SSL") || nestedShort == "CertPathValidatorException" || nestedShort == "CertificateException" -> "ssl"
            nestedShort.endsWith("TimeoutException") -> "timeout"
            nestedShort in NET -> "net"
            nestedShort == "ParserException" || nestedShort == "UnrecognizedInputFormatException" -> "parser"
            nestedShort.endsWith("DecoderException") || nestedShort == "DecoderInitializationException" || segment.endsWith("MediaCodec\$CodecException") -> "decoder"
            AUDIO_SINK.containsMatchIn(segment) -> "audio"
            DRM.containsMatchIn(nestedShort) || nestedShort.startsWith("MediaDrm") -> "drm"
            nestedShort == "StuckPlayerException" -> "stuck"
            nestedShort == "OutOfMemoryError" -> "oom"
            nestedShort == "BehindLiveWindowException" -> "behind_live"
            else -> null
        }
    }

    /**
     * Matches "AudioSink$<name>Exception" at the start of the segment or after another '$'.
     */
    private val AUDIO_SINK = Regex("""(^|\$)AudioSink\$\w*Exception$""")
    /**
     * Any name ending in "Drm…Exception" matches, such as "DrmSessionException".
     */
    private val DRM = Regex("""Drm\w*Exception$""")

    /**
     * Names run outermost first, are filtered, and are then capped at MAX_NAMES.
     */
    fun names(top: Throwable?): List<String> = chain(top).map { simpleName(it.javaClass) }
        .filter { it.matches(NAME) }.take(MAX_NAMES)

    fun simpleName(c: Class<*>): String =
        c.name.substringAfterLast('.').substringAfterLast('$')
}
