/*
 * Picks the HTTP read timeout according to whether playback has started. Tightener records
 * timeouts opened during startup and cuts them to the playing value once onStarted runs. reset
 * drops them without changing their values.
 */
package com.melronor.android.player

import okio.Timeout
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.concurrent.TimeUnit

/** HTTP read timeouts: generous while nothing plays yet, tighter once
 *  playback has started (see [Tightener]). */
internal object PlaybackTimeouts {
    const val STARTUP_READ_TIMEOUT_MS = 30_000
    const val PLAYING_READ_TIMEOUT_MS = 15_000

    /**
     * For example, false gives 30000 ms and true gives 15000 ms.
     */
    fun readTimeoutMs(started: Boolean) =
        if (started) PLAYING_READ_TIMEOUT_MS else STARTUP_READ_TIMEOUT_MS

    /** Tracks open read timeouts so they can be tightened once playback starts. */
    class Tightener {
        /**
         * Weak references keep finished requests' timeouts from being held alive; collected
         * entries are skipped in onStarted.
         */
        private val open = Collections.synchronizedList(ArrayList<WeakReference<Timeout>>())

        fun track(timeout: Timeout) {
            open += WeakReference(timeout)
        }

        /** Tightens every tracked timeout to the playing value and stops tracking them. */
        fun onStarted() {
            // The snapshot and clear happen under the list's own lock, since iterating a
            // synchronizedList needs it. The timeouts are then changed outside the lock.
            val live = synchronized(open) {
                open.toList().also { open.clear() }
            }
            live.forEach { it.get()?.timeout(PLAYING_READ_TIMEOUT_MS.toLong(), TimeUnit.MILLISECONDS) }
        }

        /** Forgets every tracked timeout. */
        fun reset() = open.clear()
    }
}
