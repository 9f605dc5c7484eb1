/*
 * Scans a protobuf-encoded tombstone by hand and turns it into a short text summary: the signal
 * with its code name, the first line of the abort message, and up to MAX_FRAMES frames of the
 * thread whose id matches the top-level tid field. Reader walks a byte range as a run of (field,
 * wire type) keys, and each nested message gets a sub-Reader bounded to its length. The callbacks
 * must therefore consume exactly one value per key, by reading it or calling skip. Threads go into
 * a map first, because the tid can appear before or after the thread entries.
 */
package com.melronor.android.modules

/**
 * Pulls the interesting parts out of a binary tombstone without protobuf
 * tooling: varint-length scan for the handful of fields we want (signal name,
 * abort message, crashing thread frames).
 */
object TombstoneReader {
    fun summarize(bytes: ByteArray): String? {
        var signal: String? = null
        var abort: String? = null
        // Stays -1 when the field is absent, so the lookup at the end only finds a thread stored
        // under -1, which happens when an entry has no key.
        var tid = -1L
        val threads = HashMap<Long, ByteArray>()
        // A malformed tombstone still yields whatever was parsed before the error.
        runCatching {
            Reader(bytes).forEachField { field, wire, r ->
                when {
                    field == F_TID && wire == 0 -> tid = r.varint()
                    field == F_SIGNAL && wire == 2 -> signal = parseSignal(r.bytes())
                    field == F_ABORT && wire == 2 -> abort = r.string()
                    // Each threads entry is a map entry message whose key varint is the thread id
                    // and whose value is the raw thread message, kept unparsed until the crashing
                    // thread is known.
                    field == F_THREADS && wire == 2 -> {
                        var threadId = -1L
                        var raw: ByteArray? = null
                        r.sub().forEachField { f, w, rr ->
                            when {
                                f == F_KEY && w == 0 -> threadId = rr.varint()
                                f == F_VALUE && w == 2 -> raw = rr.bytes()
                                else -> rr.skip(w)
                            }
                        }
                        // An entry without a value is dropped, and a repeated id overwrites the
                        // earlier entry.
                        raw?.let { threads[threadId] = it }
                    }
                    else -> r.skip(wire)
                }
            }
        }
        // Sections with nothing parsed are left out; if none are present, the trimmed text is
        // empty and null is returned.
        return buildString {
            signal?.let { append("signal ").append(it).append('\n') }
            abort?.takeIf { it.isNotBlank() }?.let {
                append("abort: ").append(it.lineSequence().first().take(200)).append('\n')
            }
            // A malformed crashing thread keeps the frames read before the error.
            threads[tid]?.let { runCatching { appendThread(it, this) } }
        }.trim().ifEmpty { null }
    }

    /**
     * Builds the label from the name and code name; for example, SIGSEGV with SEGV_MAPERR gives
     * "SIGSEGV (SEGV_MAPERR)". A missing code name leaves just the name.
     */
    private fun parseSignal(b: ByteArray): String {
        var name = ""
        var code = ""
        Reader(b).forEachField { f, w, r ->
            when {
                f == F_SIG_NAME && w == 2 -> name = r.string()
                f == F_SIG_CODE_NAME && w == 2 -> code = r.string()
                else -> r.skip(w)
            }
        }
        return if (code.isNotEmpty()) "$name ($code)" else name
    }

    /**
     * Backtrace entries past MAX_FRAMES fall through to the else branch and are skipped, so
     * parsing still reaches the end of the thread message.
     */
    private fun appendThread(b: ByteArray, out: StringBuilder) {
        var frames = 0
        Reader(b).forEachField { f, w, r ->
            when {
                f == F_THREAD_NAME && w == 2 -> out.append("thread ").append(r.string().take(40)).append('\n')
                f == F_BACKTRACE && w == 2 && frames < MAX_FRAMES -> {
                    var file = ""; var offset = 0L; var func = ""; var pc = 0L
                    r.sub().forEachField { ff, fw, rr ->
                        when {
                            ff == F_FILE && fw == 2 -> file = rr.string()
                            ff == F_OFFSET && fw == 0 -> offset = rr.varint()
                            ff == F_FUNCTION && fw == 2 -> func = rr.string()
                            ff == F_REL_PC && fw == 0 -> pc = rr.varint()
                            else -> rr.skip(fw)
                        }
                    }
                    // Only the last path segment of the file is shown, or "?" when it is empty. A
                    // frame with a function name shows name+offset (offset 12 gives "foo+12");
                    // otherwise it shows the relative pc in hex (pc 4096 gives "pc 0x1000").
                    val lib = file.substringAfterLast('/').ifEmpty { "?" }
                    val where = if (func.isNotEmpty()) "${func.take(120)}+$offset" else "pc 0x${pc.toString(16)}"
                    // Frame numbers are padded to two columns, so frame 3 prints as "# 3".
                    out.append("#").append(frames.toString().padStart(2)).append(" ").append(lib).append(" ").append(where).append('\n')
                    frames++
                }
                else -> r.skip(w)
            }
        }
    }

    private const val MAX_FRAMES = 14
    private const val F_TID = 6
    private const val F_SIGNAL = 10
    private const val F_ABORT = 14
    private const val F_THREADS = 16
    private const val F_KEY = 1
    private const val F_VALUE = 2
    private const val F_BACKTRACE = 4
    private const val F_THREAD_NAME = 2
    private const val F_SIG_NAME = 2
    private const val F_SIG_CODE_NAME = 4
    private const val F_FILE = 6
    private const val F_OFFSET = 5
    private const val F_FUNCTION = 4
    private const val F_REL_PC = 1

    /**
     * Sub-readers share buf but keep their own pos and end, so the parent must move past the
     * sub-range itself, which sub does.
     */
    class Reader(private val buf: ByteArray, private var pos: Int = 0, private val end: Int = buf.size) {
        fun forEachField(f: (field: Int, wire: Int, r: Reader) -> Unit) {
            while (pos < end) {
                val key = varint()
                // The low three bits of a key are the wire type and the rest is the field number;
                // for example, key 82 gives field 10, wire 2.
                f((key ushr 3).toInt(), (key and 7).toInt(), this)
            }
        }
        fun varint(): Long {
            var result = 0L
            // Each byte carries seven payload bits, lowest group first, and a byte with its high
            // bit clear ends the value. For example, bytes 0xAC 0x02 give 0x2C or (2 shl 7) = 300.
            // Ten bytes cover 64 bits, and an eleventh throws.
            for (shift in 0 until 64 step 7) {
                check(pos < end) { "truncated" }
                val v = buf[pos++].toInt()
                result = result or ((v and 0x7f).toLong() shl shift)
                if (v and 0x80 == 0) return result
            }
            error("bad varint")
        }
        /**
         * Lengths are checked against the bytes left before end, so a length past the range throws
         * instead of reading outside it.
         */
        private fun length(): Int = varint().also { check(it in 0..(end - pos)) { "truncated" } }.toInt()
        fun bytes(): ByteArray { val n = length(); return buf.copyOfRange(pos, pos + n).also { pos += n } }
        fun string(): String = String(bytes())
        fun sub(): Reader { val n = length(); return Reader(buf, pos, pos + n).also { pos += n } }
        /**
         * Wire types 0, 1, 2 and 5 are varint, 64-bit, length-delimited and 32-bit. Any other type
         * throws, which ends the scan inside summarize's runCatching.
         */
        fun skip(wire: Int) {
            when (wire) {
                0 -> varint()
                1 -> pos += 8
                2 -> { val n = length(); pos += n }
                5 -> pos += 4
                else -> error("wire $wire")
            }
            // Fixed-width skips move first and are checked afterwards, so a truncated value throws
            // here.
            check(pos <= end) { "truncated" }
        }
    }
}
