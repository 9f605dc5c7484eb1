/*
 * Reduces free text to a single line with identifying or secret-looking content removed or
 * replaced by placeholders. scrub first strips markup, secret keyword values, quoted spans, any
 * word containing a slash or backslash, and media file names. It then hands the rest to
 * telemetryScrub, a fixed, ordered series of regex replacements. Placeholders such as <url> or
 * <hash> are inserted after the tag pass has run, so they reach the output intact.
 */
package com.melronor.android.player

/**
 * The telemetry scrubber. Free text is scrubbed hard: tags, secret pairs,
 * quoted blobs, path-like words, file words, magnets, URLs, emails, windows +
 * posix paths, secret-like tokens, hashes, long digit runs, IPs, hosts and
 * opaque IDs.
 */
object EvidenceScrub {
    private val TAGS = Regex("""</?[A-Za-z!][^<>]*>""")
    private val SPACES = Regex("""\s+""")
    /**
     * Consumes the keyword plus the next non-space run, with or without a colon or equals sign, so
     * a bare keyword also eats the following word: "key frame lost" becomes "key lost".
     */
    private val SECRET_PAIR = Regex(
        """\b(authorization|set-cookie|cookie|access_token|token|apikey|api_key|key|password|passwd|pass|auth|session|sid|signature|sig|bearer)\b\s*[:=]?\s*\S+""",
        RegexOption.IGNORE_CASE,
    )
    /**
     * Double-quoted spans go whatever they contain, spaces included; single quotes match only a
     * run without whitespace.
     */
    private val QUOTED = Regex(""""[^"]*"|'[^'\s]+'""")
    private val FILE_WORD = Regex(
        """[^\s"'<>]+\.(mkv|mp4|m4v|avi|mov|wmv|flv|webm|ts|m2ts|iso|srt|ass|ssa|vtt|sub|idx|nfo|mp3|flac|m4a|aac|ogg|opus|wav|jpe?g|png|torrent)\b""",
        RegexOption.IGNORE_CASE,
    )
    private val MAGNET = Regex("""magnet:\?[^\s"')]+""", RegexOption.IGNORE_CASE)
    private val URL = Regex("""\b[a-z][a-z0-9+.-]*://\S+""", RegexOption.IGNORE_CASE)
    private val EMAIL = Regex("""[\w.+-]+@[\w-]+(\.[\w-]+)+""")
    private val WIN_PATH = Regex("""\b[A-Za-z]:\\\S*""")
    /**
     * The lookbehind stops a match from starting inside a word or right after a colon or slash.
     */
    private val POSIX_PATH = Regex("""(?<![\w:/])[~.]*/\S+""")
    private val SECRET_TAIL = Regex(
        """\b(token|key|apikey|api_key|password|passwd|pwd|secret|auth|authorization|session|access_token|refresh_token)\s*[=:]\s*\S+""",
        RegexOption.IGNORE_CASE,
    )
    private val BEARER = Regex("""\bbearer\s+[\w.~+/=-]+""", RegexOption.IGNORE_CASE)
    private val JWT = Regex("""\beyJ[\w-]+\.[\w-]+\.[\w-]*""")
    private val HEX = Regex("""\b(0x)?[0-9a-f]{16,}\b""", RegexOption.IGNORE_CASE)
    private val BASE32 = Regex("""\b[A-Z2-7]{32,}=*""")
    /**
     * Standalone runs of eight or more digits, underscores or hyphens; whether one is replaced is
     * decided where it is applied.
     */
    private val LONG_RUN = Regex("""(?<![\w-])[\d_-]{8,}(?![\w-])""")
    /**
     * The lookahead rejects a TLD followed by a hyphen or a further dotted label, so only a
     * complete host name ending in a listed TLD is removed.
     */
    private val BARE_HOST = Regex(
        """\b([a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?\.)+($TLDS)\b(?!-|\.\w)""",
        RegexOption.IGNORE_CASE,
    )
    private val IPV4 = Regex("""\b(\d{1,3}\.){3}\d{1,3}(:\d{1,5})?\b""")
    private val IPV6 = Regex(
        """\b([0-9a-f]{1,4}:){7}[0-9a-f]{1,4}\b|\b([0-9a-f]{1,4}:){1,7}:([0-9a-f]{1,4}(:[0-9a-f]{1,4}){0,6}\b)?""",
        RegexOption.IGNORE_CASE,
    )
    private val LONG_OPAQUE = Regex("""(?<![\w-])[\w-]{16,}(?![\w-])""")

    /**
     * As a const it is inlined at compile time, so BARE_HOST receives this text even though it is
     * declared later.
     */
    private const val TLDS =
        "com|net|org|io|tv|me|co|app|dev|cloud|info|biz|xyz|online|site|stream|media|local|lan|home|arpa|" +
            "uk|de|fr|nl|eu|us|ca|au|ru|jp|br|it|es|se|pl|ch"

    fun scrub(raw: String?): String {
        // Null yields an empty string, so callers always get a non-null result.
        if (raw == null) return ""
        return raw.replace(TAGS, " ")
            .replace(SPACES, " ").trim()
            .replace(SECRET_PAIR) { m -> m.groupValues[1].lowercase() + "" }
            .replace(QUOTED, "")
            .split(' ').joinToString(" ") { seg ->
                if (seg.contains('/') || seg.contains('\\')) "" else seg
            }
            .replace(FILE_WORD, "")
            .telemetryScrub()
            .replace(SPACES, " ").trim()
    }

    /** Aggressive denylist pass: magnets, URLs, emails, paths, secrets, hashes, IPs, hosts, opaque IDs. */
    private fun String.telemetryScrub(): String {
        var s = this
        s = s.replace(MAGNET, "<magnet>")
        s = s.replace(URL, "<url>")
        s = s.replace(EMAIL, "<email>")
        s = s.replace(WIN_PATH, "<path>")
        s = s.replace(POSIX_PATH, "<path>")
        s = s.replace(SECRET_TAIL) { m -> "${m.groupValues[1]}=<redacted>" }
        s = s.replace(BEARER, "Bearer <redacted>")
        s = s.replace(JWT, "<token>")
        s = s.replace(HEX, "<hash>")
        s = s.replace(BASE32, "<hash>")
        // "code 12345678" becomes "code <redacted>", while a run of hyphens alone is kept because
        // it has no digit.
        s = s.replace(LONG_RUN) { m -> if (m.value.any { it.isDigit() }) "<redacted>" else m.value }
        // IP addresses and host names are deleted outright rather than replaced by a placeholder.
        s = s.replace(IPV6, "")
        s = s.replace(IPV4, "")
        s = s.replace(BARE_HOST, "")
        // Runs mixing digits and letters are dropped; pure runs stay.
        s = s.replace(LONG_OPAQUE) { m ->
            if (m.value.any { it.isDigit() } && m.value.any { it.isLetter() }) "" else m.value
        }
        return s
    }
}
