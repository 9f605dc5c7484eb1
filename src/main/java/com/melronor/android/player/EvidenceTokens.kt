package com.melronor.android.player

import androidx.media3.common.C
import java.util.Locale
import java.util.regex.Pattern

/**
 * Closed vocabularies + bounded extractors for transfer evidence. The server
 * header keeps one lowercased product token, the body one scrubbed bounded
 * snippet behind the html/json/text gate.
 */
object EvidenceTokens {
    const val BODY_MAX = 120
    const val LOG_TEXT_MAX = 160

    private val SERVERS = setOf(
        "cloudflare", "nginx", "apache", "openresty", "caddy", "envoy", "kestrel",
    )

    /** Scrubbed bounded snippet from an html/json/text body — anything else is null. */
    fun bodySnippet(body: ByteArray?, mainType: String?): String? {
        if (body == null || body.isEmpty()) return null
        if (contentTypeClass(mainType) !in setOf("text", "html", "json")) return null
        val text = String(body, 0, minOf(body.size, 4096), Charsets.UTF_8)
        val clean = EvidenceScrub.scrub(text).take(BODY_MAX).trim()
        return clean.ifEmpty { null }
    }

    fun contentLength(header: String?): Long? {
        val s = header?.trim() ?: return null
        if (!Pattern.compile("\\d{1,18}").matcher(s).matches()) return null
        return s.toLong()
    }

    fun contentTypeClass(mainType: String?): String? {
        val ct = mainType?.substringBefore(';')?.trim()?.lowercase(Locale.ROOT) ?: return null
        if (ct.isEmpty()) return null
        return when {
            "mpegurl" in ct || "dash+xml" in ct || "sstr+xml" in ct -> "playlist"
            ct.startsWith("video/") || ct.startsWith("audio/")
                || "matroska" in ct || "mp4" in ct -> "video"
            ct == "application/octet-stream" || ct == "binary/octet-stream" -> "binary"
            "html" in ct -> "html"
            "json" in ct -> "json"
            ct.startsWith("text/") -> "text"
            else -> "other"
        }
    }

    /** Maps a data type code (and track type) onto the closed transfer type vocabulary. */
    fun dataType(dataType: Int, trackType: Int = C.TRACK_TYPE_UNKNOWN): String = when (dataType) {
        C.DATA_TYPE_MEDIA -> if (trackType == C.TRACK_TYPE_TEXT) "sub" else "media"
        C.DATA_TYPE_MEDIA_INITIALIZATION -> "init"
        C.DATA_TYPE_DRM -> "drm"
        C.DATA_TYPE_MANIFEST -> "manifest"
        else -> "other"
    }

    /** First value of one header, case-insensitive. */
    fun header(headers: Map<out String, List<String>>?, name: String): String? =
        headers?.entries?.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value?.firstOrNull()

    /** Lowercased leading product token of a Server header, vendor allowlisted. */
    fun serverToken(header: String?): String? {
        val s = header?.trim()?.lowercase(Locale.ROOT) ?: return null
        if (s.isEmpty()) return null
        val token = s.split(' ', '/', limit = 2).first()
        return if (token in SERVERS) token else "other"
    }
}
