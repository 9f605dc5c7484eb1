package com.melronor.android.player.preview

/**
 * Pure decisions for hover-seek preview. No Android types are used, so the
 * rules can be tested on their own.
 */
object SeekPreviewPolicy {

    /** How long after a file is opened the preview still counts as warming up. */
    const val WARMUP_MS = 60_000L

    /** Android's trim bands, without importing ComponentCallbacks2. */
    private const val TRIM_MEMORY_UI_HIDDEN = 20
    /**
     * Values must match Android's trim levels. RUNNING_LOW (10) < UI_HIDDEN (20) < BACKGROUND (40)
     * is the ordering that trimFrees and trimKills rely on.
     */
    private const val TRIM_MEMORY_RUNNING_LOW = 10
    private const val TRIM_MEMORY_BACKGROUND = 40

    enum class Verdict {
        /** Open the host and preview. */
        ON,

        /** The user turned preview off in settings. */
        OFF,

        /** On metered data. */
        METERED,

        /** Battery saver is on. */
        POWER_SAVE,

        /** Memory is low: stop now. */
        LOW_MEMORY,

        /** This stream cannot be previewed. */
        UNSUPPORTED,

        /** Within the warm-up window of a remote stream. */
        WARMING_UP,

        /** The host refused a preview request in this session. */
        REFUSED,
    }

    /** Everything the decision reads (no Android types, so it stays testable). */
    data class Inputs(
        val seekPreviewEnabled: Boolean,
        val analyzePreviewOnMobileData: Boolean,
        val streamIsLocal: Boolean,
        val connectionIsMetered: Boolean,
        val powerSaveActive: Boolean,
        val onLowMemory: Boolean,
        /** The main video is HDR on an SDK that cannot preview it ([hdrUnsafe]). */
        val mainVideoIsHdr: Boolean,
        val providerFailed: Boolean,
        /** Within [WARMUP_MS] of the file loading. */
        val sessionJustStarted: Boolean = false,
        /** The host refused a preview request in this session. */
        val hostRefused: Boolean = false,
    )

    /**
     * The first matching rule wins, so the order is the priority. A disabled preview reports OFF
     * even under low memory, and low memory outranks power save, a host refusal and an unsupported
     * stream.
     */
    fun decide(inputs: Inputs): Verdict = when {
        !inputs.seekPreviewEnabled -> Verdict.OFF
        inputs.onLowMemory -> Verdict.LOW_MEMORY
        inputs.powerSaveActive -> Verdict.POWER_SAVE
        inputs.hostRefused -> Verdict.REFUSED
        inputs.providerFailed || inputs.mainVideoIsHdr -> Verdict.UNSUPPORTED
        // Neither metered data nor warm-up apply to a local file.
        inputs.connectionIsMetered && !inputs.streamIsLocal && !inputs.analyzePreviewOnMobileData -> Verdict.METERED
        inputs.sessionJustStarted && !inputs.streamIsLocal -> Verdict.WARMING_UP
        else -> Verdict.ON
    }

    /**
     * Decides whether a host reply is a refusal worth surfacing, from the
     * I/O error flag, the status code and the response type.
     * Returns a tag identifying the refusal, or null if the reply is acceptable.
     */
    fun refusal(code: Int?, contentType: String?, ioError: Boolean = false): String? {
        // An I/O error outranks any status code or content type.
        if (ioError) return "conn"
        // Only the listed codes count. Other statuses, including 200 and 404, fall through to the
        // content-type check.
        if (code != null && code in REFUSAL_CODES) return code.toString()
        // Example: "Text/HTML; charset=utf-8" becomes "text/html", which yields "not_media". A
        // null or missing type becomes empty and passes.
        val type = contentType?.lowercase()?.substringBefore(';')?.trim().orEmpty()
        if (type.startsWith("text/") || "json" in type || "xml" in type || "html" in type) {
            return "not_media"
        }
        return null
    }

    /** Status codes treated as a refusal. */
    private val REFUSAL_CODES = setOf(401, 403, 409, 429, 451, 503)

    /** Two failed extractions in a row end the preview for the session. */
    fun giveUp(consecutiveFailures: Int): Boolean = consecutiveFailures >= 2

    /** HDR streams are not previewed below API 33. */
    fun hdrUnsafe(isHdr: Boolean, sdkInt: Int): Boolean = isHdr && sdkInt < 33

    /** Whether a trim level should free the cached frames. */
    fun trimFrees(level: Int): Boolean = level >= TRIM_MEMORY_RUNNING_LOW

    /**
     * Whether a trim level should close the preview: from RUNNING_LOW up to
     * (not including) UI_HIDDEN, and BACKGROUND and above.
     */
    fun trimKills(level: Int): Boolean =
        level in TRIM_MEMORY_RUNNING_LOW until TRIM_MEMORY_UI_HIDDEN ||
            level >= TRIM_MEMORY_BACKGROUND

    /** Whether [msSinceOpen] is still within [WARMUP_MS]. */
    fun warmingUp(msSinceOpen: Long): Boolean = msSinceOpen < WARMUP_MS
}
