/*
 * Turns the raw results of one media load into a LoadFacts, keeping each value only when it passes
 * a range check and leaving it null otherwise. Header lookups, data-type naming and body trimming
 * go through EvidenceTokens and ResponseContentType.
 */
package com.melronor.android.player

/**
 * One media load's parsed facts: status, response headers, transfer size,
 * timing, data type and a body snippet.
 */
data class LoadFacts(
    val status: Int? = null,
    val contentType: String? = null,
    val contentLength: Long? = null,
    /** Token taken from the Server header. */
    val server: String? = null,
    val bytesLoaded: Long? = null,
    val loadMs: Long? = null,
    val dataType: String? = null,
    val body: String? = null,
    val retryAfterSeconds: Long? = null,
) {
    companion object {
        fun of(
            status: Int?,
            headers: Map<out String, List<String>>,
            body: ByteArray,
            bytesLoaded: Long,
            loadMs: Long,
            dataType: Int,
            trackType: Int,
        ): LoadFacts {
            // Computed once because both the contentType field and the body snippet depend on it.
            val contentType = ResponseContentType.mainType(headers)
            // A status outside 100..599, such as 0 or 600, and a negative bytesLoaded or loadMs,
            // such as -1, are stored as null.
            return LoadFacts(
                status = status?.takeIf { it in 100..599 },
                contentType = contentType,
                contentLength = EvidenceTokens.contentLength(EvidenceTokens.header(headers, "content-length")),
                server = EvidenceTokens.serverToken(EvidenceTokens.header(headers, "server")),
                bytesLoaded = bytesLoaded.takeIf { it >= 0 },
                loadMs = loadMs.takeIf { it >= 0 },
                dataType = EvidenceTokens.dataType(dataType, trackType),
                body = EvidenceTokens.bodySnippet(body, contentType),
                // Retry-After is only read for 429 responses
                retryAfterSeconds = status
                    ?.takeIf { it == 429 }
                    ?.let { retryAfterSeconds(EvidenceTokens.header(headers, "retry-after")) },
            )
        }
    }
}
