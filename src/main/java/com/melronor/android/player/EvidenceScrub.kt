package com.melronor.android.player

/**
 * The telemetry scrubber. Free text is scrubbed hard: tags, secret pairs,
 * quoted blobs, path-like words, file words, magnets, URLs, emails, windows +
 * posix paths, secret-like tokens, hashes, long digit runs, IPs, hosts and
 * opaque IDs.
 */
object EvidenceScrub {
    private val TAGS = Regex("")
    private val SPACES = Regex("")
    private val SECRET_PAIR = Regex(
        """\b(authorization|set-cookie|cookie|access_token|token|apikey|api_key|key|password|passwd|pass|auth|session|sid|signature|sig|bearer)\b\s*[:=]?\s*\S+""",
        RegexOption.IGNORE_CASE,
    )
    private val QUOTED = Regex("")
    private val FILE_WORD = Regex(
        "",
        RegexOption.IGNORE_CASE,
    )
    private val MAGNET = Regex("""magnet:\?[^\s"')]+""", RegexOption.IGNORE_CASE)
    private val URL = Regex("", RegexOption.IGNORE_CASE)
    private val EMAIL = Regex("")
    private val WIN_PATH = Regex("")
    private val POSIX_PATH = Regex("")
    private val SECRET_TAIL = Regex(
        """\b(token|key|apikey|api_key|password|passwd|pwd|secret|auth|authorization|session|access_token|refresh_token)\s*[=:]\s*\S+""",
        RegexOption.IGNORE_CASE,
    )
    private val BEARER = Regex("""\bbearer\s+[\w.~+/=-]+""", RegexOption.IGNORE_CASE)
    private val JWT = Regex("")
    private val HEX = Regex("", RegexOption.IGNORE_CASE)
    private val BASE32 = Regex("")
    private val LONG_RUN = Regex("")
    private val BARE_HOST = Regex("", RegexOption.IGNORE_CASE)
    private val IPV4 = Regex("")
    private val IPV6 = Regex("", RegexOption.IGNORE_CASE)
    private val LONG_OPAQUE = Regex("")

    private const val TLDS = ""

    fun scrub(raw: String?): String {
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
        s = s.replace(LONG_RUN) { m -> if (m.value.any { it.isDigit() }) "<redacted>" else m.value }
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
