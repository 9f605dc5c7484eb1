/*
 * Keeps a small on-disk queue of crash reports, one properties file per record, and holds the
 * helpers that scrub and bound crash text. add writes through a dot-prefixed temporary file and a
 * rename, then prunes, so pending, which lists only ".crash" files, never sees a half-written
 * record. pending re-checks every field on read and deletes any file that fails, and acknowledge
 * deletes a record by id. The companion helpers build what callers pass to add: compactStack,
 * fatalStack, jsFrames, memoryNote, screensToken and the process-summary version round trip.
 */
package com.melronor.android.modules

import okio.ByteString.Companion.decodeBase64
import okio.ByteString.Companion.encodeUtf8
import java.io.File
import java.util.Properties
import java.util.concurrent.atomic.AtomicLong

/**
 * Persists scrubbed crash records on disk until they are acknowledged.
 */
internal class NativeCrashQueueStore(
    private val directory: File,
    private val maxRecords: Int = 10,
) {
    /**
     * Any exception while building, writing or pruning makes add return null instead of throwing.
     */
    fun add(
        errorType: String,
        message: String,
        nowMs: Long = System.currentTimeMillis(),
        stack: String? = null,
        appVersion: String? = null,
        context: String? = null,
    ): NativeCrashRecord? =
        runCatching {
            directory.mkdirs()
            // The counter lives in the companion object, so two records in the same millisecond
            // still get distinct ids, e.g. nowMs 1000 and counter 5 give "1000-5".
            val id = "$nowMs-${ID_COUNTER.incrementAndGet()}"
            // Every field is scrubbed and bounded before it is persisted.
            val record =
                NativeCrashRecord(
                    id = id,
                    errorType = errorType.take(80),
                    message = scrubMessage(message),
                    stack = stack?.let { scrubText(it).take(MAX_STACK_CHARS) }?.takeIf { it.isNotBlank() },
                    appVersion = cleanVersion(appVersion),
                    occurredAtMs = nowMs,
                    context = cleanContext(context),
                )
            // The "version" key lets pending reject files in any other layout.
            val properties =
                Properties().apply {
                    setProperty("version", "1")
                    setProperty("id", record.id)
                    setProperty("errorType", record.errorType)
                    // Free text is stored as base64url so it survives byte-for-byte.
                    setProperty("message", record.message.encodeUtf8().base64Url())
                    // Optional fields are left out when null, so pending reads them back as null.
                    record.stack?.let { setProperty("stack", it.encodeUtf8().base64Url()) }
                    record.appVersion?.let { setProperty("appVersion", it) }
                    record.occurredAtMs?.let { setProperty("occurredAt", it.toString()) }
                    record.context?.let { setProperty("context", it) }
                }
            val target = fileFor(id)
            // The leading dot and ".tmp" suffix keep this file out of crashFiles, so a failed
            // write never shows up as a record.
            val temporary = File(directory, ".$id.tmp")
            temporary.outputStream().use { properties.store(it, null) }
            if (!temporary.renameTo(target)) {
                // Fall back to a copy; the temporary file is removed only after the copy succeeds.
                temporary.copyTo(target, overwrite = false)
                temporary.delete()
            }
            // Pruning runs after the write, so the new record counts toward maxRecords.
            prune()
            record
        }.getOrNull()

    /**
     * Records come back in whatever order listFiles returns.
     */
    fun pending(): List<NativeCrashRecord> {
        directory.mkdirs()
        return crashFiles().mapNotNull { file ->
            runCatching {
                val properties = Properties()
                file.inputStream().use { properties.load(it) }
                // A missing or different version makes require throw, and the getOrElse below
                // deletes the file.
                require(properties.getProperty("version") == "1")
                val id = properties.getProperty("id")
                // Checking that the file name matches the stored id stops a renamed or hand-made
                // file from being acknowledged under a different id.
                require(ID_PATTERN.matches(id) && file.name == "$id.crash")
                NativeCrashRecord(
                    id = id,
                    errorType = properties.getProperty("errorType").take(80),
                    message = requireNotNull(properties.getProperty("message").decodeBase64()).utf8().take(300),
                    stack =
                        properties.getProperty("stack")
                            ?.decodeBase64()
                            ?.utf8()
                            ?.take(MAX_STACK_CHARS)
                            ?.takeIf { it.isNotBlank() },
                    appVersion = cleanVersion(properties.getProperty("appVersion")),
                    occurredAtMs = properties.getProperty("occurredAt")?.toLongOrNull(),
                    context = cleanContext(properties.getProperty("context")),
                )
            }.getOrElse {
                // Unreadable or invalid files are deleted for good, so a bad file is dropped at
                // most once.
                file.delete()
                null
            }
        }
    }

    /**
     * Ids that fail ID_PATTERN are refused before any path is built, so no path text can reach
     * fileFor.
     */
    fun acknowledge(id: String): Boolean {
        if (!ID_PATTERN.matches(id)) return false
        // Returns true when the file was deleted or is already gone, so acknowledging the same id
        // twice still succeeds.
        return fileFor(id).delete() || !fileFor(id).exists()
    }

    fun clear() {
        crashFiles().forEach { it.delete() }
        // Also removes temporary files that a failed add left behind.
        directory.listFiles { candidate -> candidate.name.endsWith(".tmp") }?.forEach { it.delete() }
    }

    private fun crashFiles(): List<File> =
        directory.listFiles { candidate -> candidate.isFile && candidate.name.endsWith(".crash") }?.toList().orEmpty()

    private fun fileFor(id: String): File = File(directory, "$id.crash")

    /**
     * Names start with the millisecond time, so sorting by name in descending order puts later
     * records first, and everything after the first maxRecords is deleted.
     */
    private fun prune() {
        crashFiles()
            .sortedByDescending { it.name }
            .drop(maxRecords)
            .forEach { it.delete() }
    }

    companion object {
        private val ID_COUNTER = AtomicLong(0)
        private val ID_PATTERN = Regex("^[0-9]+-[0-9]+$")
        private val URL_PATTERN = Regex("""\b[a-z][a-z0-9+.-]*://\S+""", RegexOption.IGNORE_CASE)
        private val WINDOWS_PATH_PATTERN = Regex("""[a-zA-Z]:\\[^\s\"']+""")
        /**
         * A path needs at least two segments, so "/a/b" becomes "<path>" but a lone "/a" is kept.
         */
        private val POSIX_PATH_PATTERN = Regex("""(?:/[\w.-]+){2,}""")
        /**
         * Only the value after "=" or ":" is replaced, so the key name stays readable.
         */
        private val SECRET_PATTERN =
            Regex(
                """\b(token|key|apikey|api_key|password|passwd|pwd|secret|auth|authorization|session|access_token|refresh_token)\s*[=:]\s*\S+""",
                RegexOption.IGNORE_CASE,
            )
        private val VERSION_PATTERN = Regex("^[0-9A-Za-z][0-9A-Za-z.+_-]{0,39}$")
        /**
         * Each token is a fixed key with a bounded value, so free text cannot get into the context
         * field.
         */
        private const val CONTEXT_TOKEN =
            """(?:(?:pss|rss)=[0-9]{1,7}MB|imp=(?:foreground|visible|service|cached|other)|anrlock=(?:blocked|waiting|runnable|native|other)|sig=[0-9]{1,3}|screens=[\p{L}\p{Nd}_>-]{1,100})"""
        private val CONTEXT_PATTERN =
            Regex("""^$CONTEXT_TOKEN(?: $CONTEXT_TOKEN){0,6}$""")
        const val MAX_STACK_CHARS = 4000
        private const val MAX_STACK_FRAMES = 12
        private const val MAX_CAUSE_DEPTH = 3
        private const val MAX_CAUSE_FRAMES = 4
        private const val MAX_JS_FRAMES = 30
        private val JS_FRAME = Regex("""[\w$.<>\[\] -]{0,80}@[\w./ -]{0,60}:?\d+:\d+""")

        internal fun processSummaryFor(version: String): ByteArray =
            "v=$version".toByteArray(Charsets.UTF_8)

        internal fun versionFromProcessSummary(summary: ByteArray?): String? {
            // Rejects null, empty and oversized input before decoding, then requires the "v="
            // prefix that processSummaryFor writes.
            if (summary == null || summary.isEmpty() || summary.size > 128) return null
            val text = String(summary, Charsets.UTF_8)
            if (!text.startsWith("v=")) return null
            return cleanVersion(text.substring(2))
        }

        /** Redacts URLs, paths and secrets, then bounds the length. */
        internal fun scrubMessage(raw: String): String = scrubText(raw).take(300)

        /**
         * URLs are replaced before paths, so a whole URL becomes one "<url>" instead of a scheme
         * followed by "<path>".
         */
        internal fun scrubText(raw: String): String =
            raw
                .replace(URL_PATTERN, "<url>")
                .replace(WINDOWS_PATH_PATTERN, "<path>")
                .replace(POSIX_PATH_PATTERN, "<path>")
                .replace(SECRET_PATTERN) { "${it.groupValues[1]}=<redacted>" }
                .trim()

        internal fun cleanVersion(raw: String?): String? {
            val value = raw?.trim()
            return if (value != null && VERSION_PATTERN.matches(value)) value else null
        }

        internal fun cleanContext(raw: String?): String? {
            val value = raw?.trim()
            return if (value != null && value.length <= 240 && CONTEXT_PATTERN.matches(value)) value else null
        }

        /**
         * Each name keeps only letters, digits, "_" and "-", cut to 40 characters. Leading entries
         * are dropped until the "&gt;"-joined list fits in 100 characters, e.g. ["Home", "Detail
         * Page!"] gives "screens=Home>DetailPage".
         */
        internal fun screensToken(screens: List<String>): String? {
            val durable =
                screens
                    .map { screen -> screen.filter { it.isLetterOrDigit() || it == '_' || it == '-' }.take(40) }
                    .filter { it.isNotEmpty() }
            var selected = durable
            while (selected.isNotEmpty() && selected.joinToString(">").length > 100) {
                selected = selected.drop(1)
            }
            return if (selected.isEmpty()) null else "screens=${selected.joinToString(">")}"
        }

        /** Formats a bounded stack trace with up to [MAX_CAUSE_DEPTH] levels of causes. */
        internal fun compactStack(throwable: Throwable): String =
            buildString {
                var current: Throwable? = throwable
                var depth = 0
                // The top throwable gets 12 frames and each cause gets 4, with at most three
                // levels in all.
                while (current != null && depth < MAX_CAUSE_DEPTH) {
                    if (depth > 0) append("Caused by: ").append(current.javaClass.name).append('\n')
                    val maxFrames =
                        if (depth == 0) {
                            MAX_STACK_FRAMES
                        } else {
                            MAX_CAUSE_FRAMES
                        }
                    val frames = current.stackTrace
                    val selected = if (maxFrames < frames.size) frames.take(maxFrames) else frames.toList()
                    selected.forEach { frame ->
                        append(frame.className).append('.').append(frame.methodName)
                        append('(').append(frame.fileName ?: "Unknown").append(':').append(frame.lineNumber).append(')').append('\n')
                    }
                    // The identity check ends the loop when a throwable lists itself as its cause.
                    current = current.cause.takeIf { it !== current }
                    depth += 1
                }
            }.let(::scrubText).take(MAX_STACK_CHARS)

        /** Describes heap and native memory use when an [OutOfMemoryError] is in the cause chain. */
        internal fun memoryNote(
            throwable: Throwable,
            max: Long,
            total: Long,
            free: Long,
            nativeAllocated: Long,
        ): String {
            // Only the first eight links of the cause chain are searched, and an empty string
            // means no OutOfMemoryError was found.
            val oom =
                generateSequence(throwable) { it.cause }
                    .take(8)
                    .firstOrNull { it is OutOfMemoryError } ?: return ""
            val causeLabel = if (oom !== throwable) " cause=${oom.javaClass.simpleName}" else ""
            // Whole megabytes come from integer division, e.g. total 314572800 and free 104857600
            // give heap=200.
            val usedMb = (total - free) / 1_048_576L
            val maxMb = max / 1_048_576L
            val nativeMb = nativeAllocated / 1_048_576L
            return " | heap=${usedMb}/${maxMb}MB native=${nativeMb}MB$causeLabel"
        }

        /**
         * JS frames from the message come before the JVM frames, and the joined text is scrubbed
         * and capped again.
         */
        internal fun fatalStack(throwable: Throwable): String =
            scrubText(jsFrames(throwable.message).orEmpty() + compactStack(throwable)).take(MAX_STACK_CHARS)

        /**
         * Extracts `name@file:line:column` frames that follow `stack:` in the message,
         * dropping everything else.
         */
        internal fun jsFrames(message: String?): String? {
            val frames =
                message.orEmpty()
                    .substringAfter("stack:", "")
                    .lineSequence()
                    .map { it.trim() }
                    .filter { JS_FRAME.matches(it) }
                    .take(MAX_JS_FRAMES)
                    .toList()
            return frames.takeIf { it.isNotEmpty() }
                ?.joinToString(separator = "\n", prefix = "js:\n", postfix = "\n")
        }
    }
}
