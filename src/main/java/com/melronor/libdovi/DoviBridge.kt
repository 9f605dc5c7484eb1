/*
 * Guards every call into the melronor_libdovi native library behind a one-time load. Each public
 * method reads loaded first and returns its fallback without touching native code if loading
 * failed. Native throws are caught by runCatching and mapped to the same fallback. The load state
 * is written once under a lock into volatile fields, so callers on any thread need no set-up
 * order.
 */
package com.melronor.libdovi

import android.util.Log

/**
 * Thin wrapper over the native `melronor_libdovi` library. Every call loads the library lazily and
 * falls back to a "disabled" result (null, false or 0) when loading or the native call fails.
 */
object DoviBridge {
    private const val TAG = "MelroNorLibDovi"

    /**
     * Written only inside ensureLoaded; volatile makes the write visible to threads that read it
     * without the lock.
     */
    @Volatile
    private var loadSucceeded = false

    @Volatile
    private var initAttempted = false

    /** Null unless loading failed; otherwise the error class name and message. */
    @Volatile
    var loadError: String? = null
        private set

    /** Loads the native library on first access and reports whether that succeeded. */
    val loaded: Boolean
        get() {
            ensureLoaded()
            return loadSucceeded
        }


    /**
     * Whether the native bridge reports itself available, beyond the library merely loading.
     * Returns false when the library is not loaded or the native call throws.
     */
    val bridgeAvailable: Boolean
        get() {
            if (!loaded) return false
            // runCatching catches any Throwable, including a link error for a missing native symbol,
            // and maps it to false.
            return runCatching { nativeBridgeAvailable() }.getOrDefault(false)
        }

    /**
     * Converts a DV7 RPU payload to DV8.1.
     *
     * @return converted RPU bytes, or null when the library is unavailable or the native call fails
     *         or returns null.
     */
    fun convertDv7RpuToDv81(payload: ByteArray, mode: Int): ByteArray? {
        if (!loaded) return null
        // getOrNull covers both a thrown error and a null result from native, so callers get null
        // in either case.
        return runCatching { nativeConvertDv7RpuToDv81(payload, mode) }.getOrNull()
    }

    /** Loads the native library the first time it is needed. */
    private fun ensureLoaded() {
        // The unlocked check keeps later calls lock-free. The second check inside the lock stops
        // two threads from loading at once. initAttempted is set once the load has been tried, so
        // no caller reads the result early, and a failed load is never retried for the life of
        // the process.
        if (initAttempted) return
        synchronized(this) {
            if (initAttempted) return
            runCatching {
                System.loadLibrary("melronor_libdovi")
            }.onFailure {
                loadError = "${it::class.simpleName}: ${it.message}"
                Log.e(TAG, "System.loadLibrary(melronor_libdovi) FAILED: $loadError", it)
            }
            // Success is inferred from the absence of a recorded error.
            loadSucceeded = loadError == null
            if (loadSucceeded) Log.i(TAG, "melronor_libdovi loaded OK")
            initAttempted = true
        }
    }

    /**
     * Processes one video sample natively, writing the result into [outBuffer].
     *
     * @return the native result, or 0 when the library is not loaded or the native call fails.
     */
    fun processVideoSample(
        sample: ByteArray,
        sampleLen: Int,
        nalFormat: Int,
        nalLengthFieldLength: Int,
        outBuffer: ByteArray,
        convertDovi: Boolean,
        doviMode: Int,
        stripDoviRpu: Boolean,
    ): Int {
        // A result of 0 can mean the library is not loaded, the call failed, or the native result
        // was 0; these cases cannot be told apart.
        if (!loaded) return 0
        return runCatching {
            nativeProcessVideoSample(sample, sampleLen, nalFormat, nalLengthFieldLength, outBuffer, convertDovi, doviMode, stripDoviRpu)
        }.getOrDefault(0)
    }

    private external fun nativeProcessVideoSample(
        sample: ByteArray,
        sampleLen: Int,
        nalFormat: Int,
        nalLengthFieldLength: Int,
        outBuffer: ByteArray,
        convertDovi: Boolean,
        doviMode: Int,
        stripDoviRpu: Boolean,
    ): Int

    private external fun nativeConvertDv7RpuToDv81(payload: ByteArray, mode: Int): ByteArray?

    private external fun nativeBridgeAvailable(): Boolean
}
