// Stand-in for mpv-android's MPV (a libmpv core behind JNI): it decodes and shows nothing, but opens what loadfile names.
// A local file or an http(s) URL (fetched with the user-agent, referrer and http-header-fields it was given) is read
// and answered as mpv would: WAV audio (duration, audio track), a CUE sheet (chapters over its WAV file), an HLS
// playlist (live while it has no end tag) and, beside a local file, same-named .srt files as external subtitle tracks.
// Options and properties share one store; seek moves time-pos; aid/sid select tracks. It writes no log lines.
// Events and observed property changes are delivered in order on the main thread.
package `is`.xyz.mpv

import android.content.Context
import android.os.Handler
import android.view.Surface
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class MPV(context: Context, configDir: String, cacheDir: String) {
    interface EventObserver {
        fun eventProperty(property: String)
        fun eventProperty(property: String, value: Long)
        fun eventProperty(property: String, value: Double)
        fun eventProperty(property: String, value: Boolean)
        fun eventProperty(property: String, value: String)
        fun eventProperty(property: String, value: MPVNode)
        fun event(eventId: Int, data: MPVNode)
    }

    interface LogObserver {
        fun logMessage(prefix: String, level: Int, text: String)
    }

    private data class Cue(val start: Double, val end: Double, val text: String)

    private data class Track(
        val type: String,
        val id: Int,
        val codec: String,
        val lang: String? = null,
        val title: String? = null,
        val external: Boolean = false,
        val channels: Int = 0,
        val cues: List<Cue> = emptyList(),
    )

    private data class Media(
        val format: String,
        val duration: Double?,
        val network: Boolean,
        val tracks: List<Track>,
        val chapters: List<Pair<Double, String>> = emptyList(),
        val bytesPerSecond: Long = 0,
    )

    private val main = Handler(context.mainLooper)
    private val values = ConcurrentHashMap(
        mapOf(
            "config-dir" to configDir, "cache-dir" to cacheDir, "pause" to "no", "speed" to "1.000000",
            "aid" to "auto", "sid" to "auto", "vid" to "auto", "start" to "none", "af" to "",
            "audio-channels" to "auto-safe", "audio-spdif" to "", "alang" to "", "slang" to "",
            "user-agent" to "libmpv", "referrer" to "", "http-header-fields" to "",
        ),
    )
    private val observed = ConcurrentHashMap<String, Int>()
    private val observers = CopyOnWriteArrayList<EventObserver>()
    private val logObservers = CopyOnWriteArrayList<LogObserver>()
    // Track type → the id of its selected track.
    private val selected = ConcurrentHashMap<String, Int>()
    @Volatile private var media: Media? = null
    /**
     * time-pos changes only on load and seek here; it does not advance while unpaused, as mpv's
     * does during playback.
     */
    @Volatile private var timePos = 0.0
    @Volatile private var surface: Surface? = null
    @Volatile private var closed = false

    fun setOptionString(name: String, value: String) = set(name, value)
    fun setPropertyString(name: String, value: String) = set(name, value)
    fun setPropertyBoolean(name: String, value: Boolean) = set(name, if (value) "yes" else "no")
    fun setPropertyDouble(name: String, value: Double) = set(name, String.format(Locale.US, "%.6f", value))
    fun setPropertyInt(name: String, value: Int) = set(name, value.toString())

    fun getPropertyString(name: String): String? = typed(get(name), FORMAT_STRING) as String?
    fun getPropertyInt(name: String): Int? = (typed(get(name), FORMAT_INT64) as Long?)?.toInt()
    fun getPropertyBoolean(name: String): Boolean? = typed(get(name), FORMAT_FLAG) as Boolean?
    fun getPropertyDouble(name: String): Double? = typed(get(name), FORMAT_DOUBLE) as Double?

    fun command(vararg args: String) {
        check(!closed) { "mpv core closed" }
        // Only loadfile, seek and change-list's clr operation are acted on; other commands and
        // other change-list operations, such as append, are ignored without an error, where mpv
        // runs or rejects them.
        when (args.firstOrNull()) {
            "loadfile" -> load(args[1])
            "seek" -> seek(args[1].toDouble(), args.getOrElse(2) { "relative" })
            "change-list" -> if (args[2] == "clr") set(args[1], "")
        }
    }

    /** The property's current value is delivered at once, then each change, in [format]. */
    fun observeProperty(name: String, format: Int) {
        observed[name] = format
        notify(name)
    }

    fun addObserver(observer: EventObserver) { observers.add(observer) }
    fun removeObserver(observer: EventObserver) { observers.remove(observer) }
    fun addLogObserver(observer: LogObserver) { logObservers.add(observer) }
    fun removeLogObserver(observer: LogObserver) { logObservers.remove(observer) }

    fun attachSurface(surface: Surface) { this.surface = surface }
    fun detachSurface() { surface = null }

    fun close() {
        closed = true
        observers.clear()
        logObservers.clear()
        media = null
    }

    private fun set(name: String, value: String) {
        check(!closed) { "mpv core closed" }
        values[name] = value
        notify(name)
        if (name == "aid" || name == "sid") {
            select()
            notify("track-list")
            notify("sub-text")
        }
    }

    private fun get(name: String): Any? {
        check(!closed) { "mpv core closed" }
        val m = media
        LIST_FIELD.matchEntire(name)?.let { match ->
            val (list, index, field) = match.destructured
            if (list == "chapter") {
                val chapter = m?.chapters?.getOrNull(index.toInt()) ?: return null
                return if (field == "time") chapter.first else if (field == "title") chapter.second else null
            }
            val track = m?.tracks?.getOrNull(index.toInt()) ?: return null
            // default, forced and hearing-impaired are always false here, while mpv reports those
            // flags from the file.
            return when (field) {
                "type" -> track.type
                "id" -> track.id.toLong()
                "codec" -> track.codec
                "lang" -> track.lang
                "title" -> track.title
                "external" -> track.external
                "selected" -> selected[track.type] == track.id
                "default", "forced", "hearing-impaired" -> false
                "demux-channel-count" -> track.channels.toLong().takeIf { track.type == "audio" }
                else -> null
            }
        }
        // eof-reached and partially-seekable are always false once a file is loaded, whereas mpv
        // sets eof-reached when playback reaches the end.
        return when (name) {
            "time-pos" -> m?.let { timePos }
            "duration" -> m?.duration
            "file-format" -> m?.format
            "seekable" -> m?.let { it.duration != null }
            "partially-seekable" -> m?.let { false }
            "demuxer-via-network" -> m?.network
            // The whole source is read at load, so the cache reaches its end.
            "demuxer-cache-duration" -> m?.duration?.let { (it - timePos).coerceAtLeast(0.0) }
            "demuxer-cache-time" -> m?.duration
            "cache-speed" -> m?.bytesPerSecond
            "eof-reached", "paused-for-cache" -> m?.let { false }
            "vo-configured" -> surface != null && m?.tracks?.any { it.type == "video" } == true
            "track-list/count" -> (m?.tracks?.size ?: 0).toLong()
            "chapter-list/count" -> (m?.chapters?.size ?: 0).toLong()
            "aid", "sid" -> if (m == null) values[name] else selected[if (name == "aid") "audio" else "sub"]?.toString() ?: "no"
            "sub-text" -> selectedTrack(m, "sub")?.let { sub ->
                sub.cues.firstOrNull { timePos >= it.start && timePos < it.end }?.text ?: ""
            }
            "audio-out-params/format" -> selectedTrack(m, "audio")?.let { audio ->
                if (audio.codec in values["audio-spdif"].orEmpty().split(',')) "spdif-${audio.codec}" else "s16"
            }
            else -> values[name]
        }
    }

    private fun selectedTrack(m: Media?, type: String): Track? =
        m?.tracks?.firstOrNull { it.type == type && it.id == selected[type] }

    // aid/sid: "no", a track id, or "auto" (the first track of a preferred language; for audio, else the first).
    private fun select() {
        val m = media ?: return
        for ((type, key, langs) in listOf(Triple("audio", "aid", "alang"), Triple("sub", "sid", "slang"))) {
            val ofType = m.tracks.filter { it.type == type }
            val wanted = values[key] ?: "auto"
            val pick = when (wanted) {
                "no" -> null
                "auto" ->
                    values[langs].orEmpty().split(',').filter { it.isNotBlank() }
                        .firstNotNullOfOrNull { lang -> ofType.firstOrNull { it.lang == lang } }
                        ?: ofType.firstOrNull().takeIf { type == "audio" }
                else -> ofType.firstOrNull { it.id == wanted.toIntOrNull() }
            }
            if (pick == null) selected.remove(type) else selected[type] = pick.id
        }
    }

    private fun load(uri: String) {
        if (media != null) post(END_FILE, mapOf("reason" to "stop"))
        media = null
        selected.clear()
        post(START_FILE, emptyMap())
        // The whole file or HTTP body is read here on the thread that called command, which blocks
        // until the read finishes; mpv's loadfile returns at once and loads on its own playback
        // thread.
        val opened = try {
            open(uri)
        } catch (e: IOException) {
            post(END_FILE, mapOf("reason" to "error", "file_error" to (e.message ?: "loading failed")))
            return
        }
        // start is read only as plain seconds and clamped to 0…duration. A negative value
        // therefore starts at 0 rather than that far from the end, and forms such as 50% or 1:30
        // parse to nothing and also start at 0. mpv accepts all of these.
        timePos = values["start"]?.toDoubleOrNull()?.coerceIn(0.0, opened.duration ?: Double.MAX_VALUE) ?: 0.0
        media = opened
        select()
        observed.keys.forEach(::notify)
        post(FILE_LOADED, emptyMap())
        post(PLAYBACK_RESTART, emptyMap())
    }

    private fun seek(target: Double, flags: String) {
        val m = media ?: return
        val end = m.duration ?: return // nothing to seek in a live stream here
        // Any flags containing "absolute" are taken as absolute seconds and all others as relative
        // seconds. So absolute-percent and relative-percent move by the target in seconds, where
        // mpv reads it as a percentage of the file.
        timePos = ((if ("absolute" in flags) 0.0 else timePos) + target).coerceIn(0.0, end)
        listOf("time-pos", "demuxer-cache-duration", "sub-text").forEach(::notify)
        post(PLAYBACK_RESTART, emptyMap())
    }

    private fun notify(name: String) {
        val format = observed[name] ?: return
        val value = typed(get(name), format)
        main.post {
            if (closed) return@post
            for (observer in observers) {
                when (value) {
                    is String -> observer.eventProperty(name, value)
                    is Boolean -> observer.eventProperty(name, value)
                    is Long -> observer.eventProperty(name, value)
                    is Double -> observer.eventProperty(name, value)
                    is MPVNode -> observer.eventProperty(name, value)
                    else -> observer.eventProperty(name)
                }
            }
        }
    }

    private fun post(eventId: Int, data: Map<String, Any>) {
        val node = MPVNode(data)
        main.post { if (!closed) observers.forEach { it.event(eventId, node) } }
    }

    // A value in an mpv format, or null where mpv could not convert it (format none included).
    private fun typed(value: Any?, format: Int): Any? = when (format) {
        FORMAT_STRING -> when (value) {
            null, is String -> value
            is Boolean -> if (value) "yes" else "no"
            is Double -> String.format(Locale.US, "%.6f", value)
            else -> value.toString()
        }
        FORMAT_FLAG -> when (value) { is Boolean -> value; "yes" -> true; "no" -> false; else -> null }
        FORMAT_INT64 -> (value as? Number)?.toLong() ?: (value as? String)?.toDoubleOrNull()?.toLong()
        FORMAT_DOUBLE -> (value as? Number)?.toDouble() ?: (value as? String)?.toDoubleOrNull()
        FORMAT_NODE -> value?.let { MPVNode(it) }
        else -> null
    }

    private fun open(uri: String): Media {
        val started = System.nanoTime()
        val data = read(uri)
        val network = isNetwork(uri)
        val text = String(data, Charsets.UTF_8)
        // Only WAV, a CUE sheet over a WAV file, and an HLS text playlist are recognized; anything
        // else ends the load with an error, where mpv opens the many formats its demuxers know.
        val media = when {
            isWave(data) -> withSubtitles(wave(data), uri)
            text.startsWith("#EXTM3U") -> playlist(text, network)
            text.lines().any { it.trim().startsWith("FILE ") } -> withSubtitles(cueSheet(text, uri), uri)
            else -> throw IOException("unrecognized file format")
        }
        val elapsedMs = ((System.nanoTime() - started) / 1_000_000).coerceAtLeast(1)
        return media.copy(network = network, bytesPerSecond = if (network) data.size * 1000L / elapsedMs else 0)
    }

    private fun isNetwork(uri: String) = uri.startsWith("http://") || uri.startsWith("https://")

    private fun localPath(uri: String) = if (uri.startsWith("file://")) URI(uri).path else uri

    private fun read(uri: String): ByteArray =
        try {
            if (isNetwork(uri)) fetch(uri) else File(localPath(uri)).readBytes()
        } catch (e: IOException) {
            throw IOException("loading failed", e)
        }

    private fun fetch(uri: String): ByteArray {
        val connection = URL(uri).openConnection() as HttpURLConnection
        val timeoutMs = ((values["network-timeout"]?.toDoubleOrNull() ?: 60.0) * 1000).toInt()
        connection.connectTimeout = timeoutMs
        connection.readTimeout = timeoutMs
        connection.setRequestProperty("User-Agent", values["user-agent"])
        values["referrer"]?.takeIf { it.isNotEmpty() }?.let { connection.setRequestProperty("Referer", it) }
        for (field in splitList(values["http-header-fields"].orEmpty())) {
            val colon = field.indexOf(':')
            if (colon > 0) connection.setRequestProperty(field.substring(0, colon).trim(), field.substring(colon + 1).trim())
        }
        try {
            if (connection.responseCode !in 200..299) throw IOException("HTTP error ${connection.responseCode}")
            return connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
    }

    // mpv's string lists: comma-separated, backslash escapes.
    private fun splitList(list: String): List<String> {
        val items = mutableListOf<String>()
        val item = StringBuilder()
        var escaped = false
        for (c in list) {
            when {
                escaped -> item.append(c).also { escaped = false }
                c == '\\' -> escaped = true
                c == ',' -> items.add(item.toString()).also { item.clear() }
                else -> item.append(c)
            }
        }
        if (item.isNotEmpty()) items.add(item.toString())
        return items
    }

    private fun isWave(data: ByteArray) =
        data.size >= 12 && String(data, 0, 4, Charsets.US_ASCII) == "RIFF" && String(data, 8, 4, Charsets.US_ASCII) == "WAVE"

    // The fmt and data chunks of a RIFF WAVE file give the codec, the channels and the duration.
    private fun wave(data: ByteArray): Media {
        val buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
        var pos = 12L
        var tag = 0
        var channels = 0
        var byteRate = 0L
        var bits = 0
        var dataBytes = -1L
        while (pos + 8 <= data.size) {
            val at = pos.toInt()
            val id = String(data, at, 4, Charsets.US_ASCII)
            val size = buffer.getInt(at + 4).toLong() and 0xffffffffL
            if (id == "fmt " && at + 24 <= data.size) {
                tag = buffer.getShort(at + 8).toInt() and 0xffff
                channels = buffer.getShort(at + 10).toInt()
                byteRate = buffer.getInt(at + 16).toLong() and 0xffffffffL
                bits = buffer.getShort(at + 22).toInt()
            } else if (id == "data") {
                dataBytes = minOf(size, data.size - pos - 8)
            }
            pos += 8 + size + (size and 1)
        }
        if (byteRate <= 0 || dataBytes < 0) throw IOException("unrecognized file format")
        val codec = when (tag) {
            1, 0xfffe -> if (bits == 8) "pcm_u8" else "pcm_s${bits}le"
            3 -> "pcm_f${bits}le"
            else -> "wav_0x${tag.toString(16)}"
        }
        return Media("wav", dataBytes.toDouble() / byteRate, false, listOf(Track("audio", 1, codec, channels = channels)))
    }

    // A CUE sheet plays its first FILE (a WAV file here); each TRACK's INDEX 01 starts a chapter named by its TITLE.
    private fun cueSheet(text: String, uri: String): Media {
        var audio: Media? = null
        val chapters = mutableListOf<Pair<Double, String>>()
        var title = ""
        for (line in text.lines().map { it.trim() }) {
            val arg = line.substringAfter(' ', "").trim()
            when (line.substringBefore(' ')) {
                "FILE" -> if (audio == null) audio = wave(read(resolve(uri, arg.substringBeforeLast(' ').trim('"'))))
                "TRACK" -> title = ""
                "TITLE" -> title = arg.trim('"')
                "INDEX" -> if (arg.startsWith("01 ")) {
                    val (m, s, f) = arg.substring(3).trim().split(':').map { it.toInt() }
                    chapters.add(m * 60.0 + s + f / 75.0 to title)
                }
            }
        }
        return (audio ?: throw IOException("unrecognized file format")).copy(format = "cue", chapters = chapters)
    }

    private fun resolve(base: String, name: String): String =
        if (isNetwork(base)) URI(base).resolve(name).toString() else File(File(localPath(base)).parentFile, name).path

    // Media playlists only: the EXTINF durations add up once the list is closed; an open list is a live stream.
    private fun playlist(text: String, network: Boolean): Media {
        val lines = text.lines().map { it.trim() }
        val total = lines.filter { it.startsWith("#EXTINF:") }
            .sumOf { it.removePrefix("#EXTINF:").substringBefore(',').toDoubleOrNull() ?: 0.0 }
        // An HLS playlist yields no tracks here, while mpv lists the audio, video and subtitle
        // tracks of the streams it plays.
        return Media("hls", total.takeIf { "#EXT-X-ENDLIST" in lines }, network, emptyList())
    }

    // mpv's sub-auto=exact: <name>.srt and <name>.<lang>.srt beside a local file.
    private fun withSubtitles(media: Media, uri: String): Media {
        if (isNetwork(uri)) return media
        val file = File(localPath(uri))
        val base = file.name.substringBeforeLast('.') + "."
        val subs = file.parentFile?.listFiles().orEmpty()
            .filter { it.name.startsWith(base) && it.name.endsWith(".srt", ignoreCase = true) }
            .sortedBy { it.name }
            .mapIndexed { i, sub ->
                val lang = sub.name.removePrefix(base).dropLast(4).removeSuffix(".").ifEmpty { null }
                Track("sub", i + 1, "subrip", lang, sub.name, external = true, cues = subRip(sub.readText()))
            }
        return media.copy(tracks = media.tracks + subs)
    }

    private fun subRip(text: String): List<Cue> =
        text.replace("\r", "").split(Regex("\n\\s*\n")).mapNotNull { block ->
            val lines = block.trim().lines()
            val timing = lines.indexOfFirst { "-->" in it }
            if (timing < 0) return@mapNotNull null
            val (from, to) = lines[timing].split("-->").map { subRipTime(it.trim().substringBefore(' ')) }
            Cue(from, to, lines.drop(timing + 1).joinToString("\n"))
        }

    private fun subRipTime(time: String): Double {
        val (h, m, s) = time.replace(',', '.').split(':')
        return h.toInt() * 3600 + m.toInt() * 60 + s.toDouble()
    }

    private companion object {
        const val FORMAT_STRING = 1
        const val FORMAT_FLAG = 3
        const val FORMAT_INT64 = 4
        const val FORMAT_DOUBLE = 5
        const val FORMAT_NODE = 6
        const val START_FILE = 6
        const val END_FILE = 7
        const val FILE_LOADED = 8
        const val PLAYBACK_RESTART = 21
        val LIST_FIELD = Regex("(track|chapter)-list/(\\d+)/(.+)")
    }
}
