/*
 * Reads the app's recorded process exits on Android 11 and later, keeps native crashes, ANRs and
 * foreground low-memory kills, and queues each one in the NativeCrashQueueStore as a text line, a
 * trace digest and memory and importance tokens. collect checks the API level and swallows any
 * failure. collectR walks the history against a timestamp cursor kept in SharedPreferences and
 * writes the cursor back at the end. summarizeTrace reads a bounded prefix of a trace and tries,
 * in order, the tombstone summary, the ANR main-thread frames from anrSummary and compactAnrFrame,
 * and then library names. The ANR lock state travels from summarizeTrace to collectR through the
 * shared lastAnrLock field, so collectR clears it before each read and takes it right after.
 */
package com.melronor.android.modules

import android.app.ActivityManager
import android.app.Application
import android.app.ApplicationExitInfo
import android.content.SharedPreferences
import android.os.Build
import com.melronor.android.player.EvidenceScrub
import java.io.IOException
import java.io.InputStream

/**
 * Collects abnormal process deaths (native crashes, ANRs, foreground low-memory
 * kills) from the ApplicationExitInfo history and queues them in the
 * [NativeCrashQueueStore]. Best-effort: a failed walk is dropped.
 */
object ExitReasonCollector {

    /**
     * Preference key for the cursor, which is the newest exit timestamp already walked; 0 means no
     * walk has stored one yet.
     */
    private const val LAST_SEEN = "exit_reason_last_seen_ms"

    // At most this many main-thread frames are kept from an ANR trace.
    private const val ANR_FRAMES = 12

    // On the first walk (no cursor stored yet) only exits from the last three days are queued.
    private const val FIRST_RUN_WINDOW_MS = 3L * 24 * 60 * 60 * 1000

    // Read at most this much of a trace, so a large one is never fully buffered.
    private const val MAX_TRACE_BYTES = 1024 * 1024
    // Smaller cap for ANR traces.
    private const val MAX_ANR_TRACE_BYTES = 256 * 1024

    internal fun collect(
        app: Application,
        prefs: SharedPreferences,
        store: NativeCrashQueueStore,
        lastScreen: String?,
        screensToken: String? = null,
    ) {
        // ApplicationExitInfo and getHistoricalProcessExitReasons need API 30, so older devices
        // return here without touching the cursor.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        // The cursor is written only at the end of collectR, so a walk that throws leaves it where
        // it was.
        try {
            collectR(app, prefs, store, lastScreen, screensToken)
        } catch (e: Throwable) {
            // Best-effort: a failed walk is dropped.
        }
    }

    /**
     * Walks the exit history newer than the stored cursor, queues the reviewable
     * exits and advances the cursor past every newer entry, skipped ones included.
     */
    private fun collectR(
        app: Application,
        prefs: SharedPreferences,
        store: NativeCrashQueueStore,
        lastScreen: String?,
        screensToken: String?,
    ) {
        val am = app.getSystemService(ActivityManager::class.java) ?: return
        // With pid 0 and maxNum 0, the call asks for every recorded exit of this package.
        val all = am.getHistoricalProcessExitReasons(app.packageName, 0, 0)
        // The first non-trailer exit in the history; only it carries the screens token.
        val mostRecent = all.firstOrNull { !it.processName.orEmpty().endsWith(":trailer") }
        val lastSeen = prefs.getLong(LAST_SEEN, 0L)
        val now = System.currentTimeMillis()
        var newest = lastSeen
        for (info in all) {
            // Entries at or before the cursor were already walked on an earlier run.
            if (info.timestamp <= lastSeen) continue
            // The cursor advances before any filter runs, so skipped entries move it too: with
            // cursor 1000 and entries at 1500 (trailer) and 1200 (ANR), the new cursor is 1500.
            newest = maxOf(newest, info.timestamp)
            if (info.processName.orEmpty().endsWith(":trailer")) continue
            // On the first walk, an exit four days old is skipped but still counts toward newest.
            if (lastSeen == 0L && now - info.timestamp > FIRST_RUN_WINDOW_MS) continue
            val kind = when (info.reason) {
                ApplicationExitInfo.REASON_ANR -> "android-anr"
                // Only a low-memory kill while in the foreground counts.
                ApplicationExitInfo.REASON_LOW_MEMORY ->
                    if (info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        "android-low-memory-kill"
                    } else null
                ApplicationExitInfo.REASON_CRASH_NATIVE -> "android-native-crash"
                else -> null
            }
            if (kind == null) continue
            // A null version adds crashedBuild=unknown below.
            val claimedVersion = NativeCrashQueueStore.versionFromProcessSummary(info.processStateSummary)

            val reviewed = StringBuilder(kind)
            // A blank description counts as absent; a long one is cut to 160 characters.
            val description = info.description?.takeIf { it.isNotBlank() }?.let { it.take(160) }
            if (description != null) reviewed.append(": ").append(description)
            if (lastScreen != null) reviewed.append(" | screen=").append(lastScreen)
            // Integer division turns kB into MB, so a pss of 153600 gives 150MB.
            reviewed.append(" | pss=").append(info.pss / 1024).append("MB")
                .append(" rss=").append(info.rss / 1024).append("MB")
            if (claimedVersion == null) reviewed.append(" | crashedBuild=unknown")

            // The exit itself is the fact; the trace digest is best-effort enrichment.
            lastAnrLock = null
            // Trace streams are read only on API 31 and later, and never for low-memory kills;
            // otherwise the trace is null.
            val trace = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && kind != "android-low-memory-kill") {
                runCatching {
                    // A missing stream gives "trace: none"; a read error gives the exception's
                    // class name.
                    info.traceInputStream?.use { summarizeTrace(it, kind == "android-anr") } ?: "trace: none"
                }.getOrElse { "trace: read failed ".plus(it.javaClass.simpleName) }
            } else null
            // Only this exit's ANR lock goes into its tokens.
            val anrLock = if (kind == "android-anr") lastAnrLock else null
            // exitTokens never returns null, and the screens token is added only for the most
            // recent non-trailer exit.
            val extraTokens = listOfNotNull(
                exitTokens(info.pss, info.rss, info.importance, anrLock),
                if (info === mostRecent) screensToken else null,
            )
            store.add(
                kind, reviewed.toString(), info.timestamp, trace, claimedVersion,
                extraTokens.joinToString(" "),
            )
        }
        // apply() writes the preference asynchronously, and nothing is written when no newer entry
        // was seen.
        if (newest != lastSeen) prefs.edit().putLong(LAST_SEEN, newest).apply()
    }

    /** Shortens a Java or native stack frame line; null for any other line. */
    private fun compactAnrFrame(line: String): String? {
        // "at com.a.B.run(src/B.java:42)" becomes "com.a.B.run(B.java:42)".
        JAVA_FRAME.find(line)?.let { java ->
            val file = java.groupValues[2].substringAfterLast('/').substringAfterLast('\\')
            return "${java.groupValues[1]}($file)"
        }
        // "native: #00 pc 0001 /system/lib64/libc.so (abort+164)" becomes "native: libc.so
        // (abort+164)".
        NATIVE_FRAME.find(line)?.let { native ->
            val file = native.groupValues[1].substringAfterLast('/')
            // When the optional group does not match, it is empty and the parentheses are left
            // out.
            val symbol = native.groupValues[2].takeIf { it.isNotEmpty() }
            return "native: $file${symbol?.let { " ($it)" } ?: ""}"
        }
        return null
    }

    /**
     * A single read may return fewer bytes than asked, so the loop runs until the limit is reached
     * or the stream ends, and copyOf trims the array to the bytes read; for example, a 300 KB ANR
     * stream yields 262144 bytes.
     */
    @Throws(IOException::class)
    private fun readNBytesCompat(input: InputStream, limit: Int): ByteArray {
        val bytes = ByteArray(limit)
        var offset = 0
        while (offset < limit) {
            val read = input.read(bytes, offset, limit - offset)
            if (read < 0) break
            offset += read
        }
        return bytes.copyOf(offset)
    }

    /**
     * Digest of an exit trace: the tombstone summary for a native exit when it
     * parses, the main-thread frames for an ANR, else the libraries named in the
     * trace or its size.
     */
    @Throws(IOException::class)
    internal fun summarizeTrace(input: InputStream, anr: Boolean): String {
        val bytes = readNBytesCompat(input, if (anr) MAX_ANR_TRACE_BYTES else MAX_TRACE_BYTES)
        if (!anr) {
            // When the tombstone parse throws or returns null, the code falls through to the text
            // digest.
            runCatching { TombstoneReader.summarize(bytes) }.getOrNull()?.let { return it }
        }
        // ISO_8859_1 maps each byte to exactly one char, so binary data never fails to decode.
        val text = String(bytes, Charsets.ISO_8859_1)
        if (anr) {
            val summary = anrSummary(text)
            // The lock is stored even when no frames are found.
            lastAnrLock = summary.lock
            if (summary.frames.isNotEmpty()) {
                return summary.frames.joinToString("\n") { "anr: $it" }
            }
        }
        // Keeps at most ten distinct library names, in order of first appearance.
        val libraries = LIBRARY.findAll(text).map(MatchResult::value).distinct().take(10).toList()
        return libraries.joinToString("\n").ifEmpty {
            "trace: unparsed (${bytes.size} bytes)"
        }
    }

    internal fun exitTokens(pssKb: Long, rssKb: Long, importance: Int, anrLock: String?): String {
        val tokens = ArrayList<String>()
        // A negative pss or rss is left out rather than reported.
        if (pssKb >= 0L) tokens.add("pss=${pssKb / 1024}MB")
        if (rssKb >= 0L) tokens.add("rss=${rssKb / 1024}MB")
        tokens.add(
            "imp=" + when {
                // For example, an importance of 200 gives "visible" and an importance of 350 gives
                // "cached".
                importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE -> "foreground"
                importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE -> "visible"
                importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE -> "service"
                importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED -> "cached"
                else -> "other"
            }
        )
        // Only the five known lock values are emitted, and a null lock is never emitted.
        if (anrLock in setOf("blocked", "waiting", "runnable", "native", "other")) {
            tokens.add("anrlock=$anrLock")
        }
        return tokens.joinToString(" ")
    }

    /** Lock state of the last ANR trace summarized, read right after summarizeTrace in collectR. */
    @Volatile private var lastAnrLock: String? = null

    // `lib<name>.so` shape, no absolute path.
    private val LIBRARY = Regex("""lib[A-Za-z0-9_.+-]{1,60}\.so""")

    // Header line of the main thread in an ANR dump; its last word is the thread state.
    private val MAIN_HEADER = Regex("""(?m)^"main" .*$""")

    /**
     * Anchored at the line start, so it only matches lines that anrSummary has already trimmed.
     */
    private val JAVA_FRAME = Regex("""^at ([\w$.<>-]{1,200})\(([^)]{0,200})\)""")

    private val NATIVE_FRAME = Regex("""^native: #\d+ pc [0-9a-fA-F]+\s+(\S+)(?:\s+\(([^()]{1,80})\))?""")

    /** Main-thread frames and lock state parsed from an ANR trace. */
    data class AnrSummary(val frames: List<String>, val lock: String?)

    internal fun anrSummary(text: String): AnrSummary {
        // When there is no main-thread header, there are no frames and no lock.
        val header = MAIN_HEADER.find(text) ?: return AnrSummary(emptyList(), null)
        // A header ending in "tid=1 Blocked" yields "blocked", and an unlisted state yields
        // "other".
        val lock = when (header.value.trim().substringAfterLast(' ')) {
            "Native" -> "native"
            "Waiting", "Sleeping", "WaitingPerformingGc", "WaitingForTaskProcessor",
            "TimedWaiting", "WaitingForGcToComplete" -> "waiting"
            "Runnable" -> "runnable"
            "Blocked" -> "blocked"
            else -> "other"
        }
        // The main thread's block runs until the first blank line after its header.
        val frames = text.substring(header.range.last + 1)
            .lineSequence()
            .drop(1)
            .takeWhile { it.isNotBlank() }
            .map { it.trim() }
            .mapNotNull(::compactAnrFrame)
            .map { EvidenceScrub.scrub(it).take(160) }
            .filter { it.isNotEmpty() }
            .take(ANR_FRAMES)
            .toList()
        // The text after the header match starts with the rest of the header line, which drop(1)
        // skips; lines that are not frames are dropped, the rest are scrubbed and cut to 160
        // characters, and at most ANR_FRAMES are kept.
        return AnrSummary(frames, lock)
    }
}
