/*
 * Separates user:password from stream URLs so the credential travels as a header rather than
 * inside the URL, and masks userinfo in free text. split returns the stripped URL together with a
 * Scope, which StreamCredentialInterceptor matches against each request's origin. redact works on
 * text independently of split.
 */
package com.melronor.android.player

import java.io.ByteArrayOutputStream
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okio.ByteString.Companion.toByteString

/**
 * Moves userinfo credentials out of HTTP(S) URLs into a Basic authorization
 * scoped to the URL's exact origin, and redacts userinfo from text.
 *
 * When OkHttp cannot parse the stripped URL, the URL is kept unchanged and no
 * scope is produced.
 */
internal object StreamUrlCredentials {
    data class Scope(
        val scheme: String,
        val host: String,
        val port: Int,
        val authorization: String,
    ) {
        fun matches(url: HttpUrl): Boolean =
            url.scheme == scheme && url.host == host && url.port == port

        /**
         * Replaces the generated data-class toString so that logging a Scope does not print the
         * authorization.
         */
        override fun toString(): String =
            "Scope($scheme://$host:$port, authorization=<redacted>)"
    }

    data class Split(
        val url: String,
        val scope: Scope?,
    )

    // The userinfo match stops at whitespace so it never crosses a token boundary.
    private val USERINFO_IN_TEXT = Regex("""(?i)\b([a-z][a-z0-9+.-]*://)[^\s/?#@]+@""")

    fun redact(text: String): String =
        if (text.indexOf('@') < 0) text else text.replace(USERINFO_IN_TEXT, "$1***@")

    /**
     * Strips the userinfo of an http or https URL. The last `@` before the path,
     * query or fragment ends the userinfo; the first `:` in it separates user
     * name from password.
     */
    fun split(url: String): Split {
        val schemeEnd = url.indexOf("://")
        if (schemeEnd <= 0) return Split(url, null)
        val scheme = url.substring(0, schemeEnd)
        if (!scheme.equals("http", ignoreCase = true) &&
            !scheme.equals("https", ignoreCase = true)
        ) {
            return Split(url, null)
        }

        val authorityStart = schemeEnd + 3
        val delimiter = url.indexOfAny(charArrayOf('/', '?', '#'), authorityStart)
        val authorityEnd = if (delimiter < 0) url.length else delimiter
        val at = url.lastIndexOf('@', authorityEnd - 1)
        if (at < authorityStart) return Split(url, null)

        val userInfo = url.substring(authorityStart, at)
        val stripped = buildString(url.length - userInfo.length - 1) {
            append(url, 0, authorityStart)
            append(url, at + 1, url.length)
        }
        if (userInfo.isEmpty()) return Split(stripped, null)

        val parsed = try {
            stripped.toHttpUrl()
        } catch (_: IllegalArgumentException) {
            // An unparsable stripped URL returns the original URL, credentials included, with no
            // scope.
            null
        } ?: return Split(url, null)

        val username = userInfo.substringBefore(':').percentDecode()
        val password = userInfo.substringAfter(':', missingDelimiterValue = "")
            .percentDecode()
        val encoded = "$username:$password".toByteArray(Charsets.UTF_8).toByteString().base64()
        return Split(
            stripped,
            Scope(
                scheme = parsed.scheme,
                host = parsed.host,
                port = parsed.port,
                authorization = "Basic $encoded",
            ),
        )
    }

    /**
     * Decodes `%XX` octets as UTF-8. Percent signs not followed by two hex
     * digits are kept as they are.
     */
    internal fun String.percentDecode(): String {
        if (indexOf('%') < 0) return this
        val decoded = ByteArrayOutputStream(length)
        var index = 0
        while (index < length) {
            if (get(index) == '%' && index + 2 < length) {
                val high = Character.digit(get(index + 1), 16)
                val low = Character.digit(get(index + 2), 16)
                if (high >= 0 && low >= 0) {
                    // Bytes are collected and decoded together at the end, so a multi-byte
                    // sequence such as %C3%A9 becomes one character.
                    decoded.write(high shl 4 or low)
                    index += 3
                    continue
                }
            }
            decoded.write(get(index).toString().toByteArray(Charsets.UTF_8))
            index++
        }
        return decoded.toString(Charsets.UTF_8.name())
    }
}
