package com.melronor.android.player.preview

import android.os.SystemClock
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Access scheduler for a single connection shared by the main player and the preview.
 * The gate hands the pipe to one reader at a time: the preview may only read while a hold
 * is requested, main is not loading, main has buffered at least [minAheadMs] ahead, and
 * main has been idle for at least [settleMs].
 *
 *  - `requestHold(true)` arms the rule; releasing the hold closes the gate immediately.
 *  - [shouldHoldMain] (called from main's LoadControl) parks main once it is at least
 *    [minAheadMs] ahead. After dropping below [minAheadMs], main refills up to
 *    [minAheadMs]+[REFILL_MS] before it parks again.
 *
 * Every decision is a function of the reported events and the injectable clock.
 */
class OneConnectionGate(
    private val clock: () -> Long = { SystemClock.elapsedRealtime() },
    /** Minimum main-ahead for the gate to open, and the settle time after main's last
     * activity; injectable so checks don't depend on the production values. */
    private val minAheadMs: Long = MIN_AHEAD_MS,
    private val settleMs: Long = SETTLE_MS,
) {
    /** Invoked with the reason on every close transition (from any report* caller thread). */
    @Volatile var closeReasonLogger: ((String) -> Unit)? = null

    /** Listeners fired whenever the gate closes. */
    fun addCloseListener(l: () -> Unit) { closeListeners.add(l) }
    fun removeCloseListener(l: () -> Unit) { closeListeners.remove(l) }

    /** Listeners fired on every holdRequested change, with the new value. */
    fun addHoldListener(l: (Boolean) -> Unit) { holdListeners.add(l) }
    fun removeHoldListener(l: (Boolean) -> Unit) { holdListeners.remove(l) }

    private val closeListeners = CopyOnWriteArrayList<() -> Unit>()
    private val holdListeners = CopyOnWriteArrayList<(Boolean) -> Unit>()

    private val lock = Object()

    /** Set while main refills from below [minAheadMs] up to the top of the [REFILL_MS] band. */
    @Volatile private var refilling = false

    private var mainAheadMs = 0L
    private var mainIdleSinceMs = 0L
    @Volatile var holdRequested = false
        private set
    private var mainBusy = true

    /** The preview may read while the hold is set, main is idle and main is buffered at least
     * [minAheadMs] ahead. No settle check here. Caller holds [lock]. */
    private fun mayReadLocked(): Boolean =
        holdRequested && !mainBusy && mainAheadMs >= minAheadMs

    /** The gate is open: the preview may read and main has been idle for at least [settleMs]. */
    fun isOpen(): Boolean = synchronized(lock) {
        mayReadLocked() && clock() - mainIdleSinceMs >= settleMs
    }

    /** Called from main's LoadControl with the current buffered-ahead duration. Returns true
     * when main should stop loading: only while a hold is requested and main is at least
     * [minAheadMs] ahead, or, after dropping below [minAheadMs], once it has refilled to
     * [minAheadMs]+[REFILL_MS]. */
    fun shouldHoldMain(bufferedAheadUs: Long): Boolean {
        // Without a hold main is never parked, and refill mode is dropped so a later hold starts
        // from a clean state.
        if (!holdRequested) {
            refilling = false
            return false
        }
        val aheadMs = bufferedAheadUs / 1000L
        // Below the floor main must load and enters refill mode. With the defaults, 29 s ahead
        // keeps loading until 45 s (30 s + 15 s).
        if (aheadMs < minAheadMs) {
            refilling = true
            return false
        }
        // Hysteresis stops main from parking right at 30 s and waking again as soon as playback
        // drains it below.
        if (refilling && aheadMs < minAheadMs + REFILL_MS) return false
        refilling = false
        return true
    }

    /** Arm/disarm the hold. On every transition waiters in [awaitOpen] are woken; releasing an
     * open gate fires [fireClose]. Hold listeners receive the new value. */
    fun requestHold(on: Boolean) {
        val closing = synchronized(lock) {
            // The early return leaves the synchronized block and the function, so a repeated value
            // wakes no waiters and fires no listeners.
            if (holdRequested == on) return   // no transition → no notify
            // Closing is judged before the write: only a gate that was readable reports a close
            // when the hold is released.
            val c = !on && mayReadLocked()
            holdRequested = on
            refilling = false
            lock.notifyAll()
            c
        }
        // Listeners run outside the lock, so a callback that calls back into the gate cannot
        // deadlock or run while the state is half updated.
        if (closing) fireClose("hold released")
        holdListeners.forEach { it(on) }
    }

    // Preview reads only while no main transfer is in flight and main has been idle for
    // at least settleMs.

    /** Records how far main's buffer runs ahead of the playhead. Fires a close when this drops
     * main out of the readable state while it was readable. */
    fun reportMainAhead(aheadMs: Long) {
        val closing = synchronized(lock) {
            // Readability is sampled before and after the update. A drop fires a close; a rise
            // wakes waiters instead.
            val open = mayReadLocked()
            mainAheadMs = aheadMs
            val c = open && !mayReadLocked()
            // Waiters are woken only when readability changes, and not on a close, which listeners
            // handle.
            if (!c && mayReadLocked() != open) lock.notifyAll()
            c
        }
        if (closing) fireClose("main ahead ${aheadMs}ms")
    }

    fun reportMainBusy(busy: Boolean) {
        val closing = synchronized(lock) {
            if (busy) {
                // A repeated busy report changes nothing, so the idle timestamp of the current
                // idle spell is kept.
                if (mainBusy) return@synchronized false
                val c = mayReadLocked() // open → busy is a close
                mainBusy = true
                c
            } else {
                if (!mainBusy) return@synchronized false
                mainBusy = false
                // Settling is measured from the busy-to-idle edge. Repeated idle reports return
                // early and do not restart it.
                mainIdleSinceMs = clock()
                lock.notifyAll() // arm the settle timer for an idle waiter
                false
            }
        }
        if (closing) fireClose("main busy")
    }

    /** Main data arrived: close a fully-settled window and update idle-since so the next
     * window re-settles. */
    fun reportMainBytes() {
        val closing = synchronized(lock) {
            // Only a window that had passed settle counts as a close. Arriving bytes always
            // restart the settle timer.
            val open = mayReadLocked() && clock() - mainIdleSinceMs >= settleMs
            mainIdleSinceMs = clock()
            open
        }
        if (closing) fireClose("main bytes")
    }

    /** Blocks until the gate opens, re-checking at least every [POLL_MS].
     * @throws InterruptedException when the calling thread is interrupted. */
    @Throws(InterruptedException::class)
    fun awaitOpen() {
        synchronized(lock) {
            // Thread.interrupted() clears the flag before the InterruptedException below is
            // thrown.
            while (!Thread.interrupted()) {
                if (mayReadLocked()) {
                    // With settleMs 400 and main idle for 150 ms, this waits 250 ms, capped at one
                    // 100 ms poll slice per round.
                    val wait = settleMs - (clock() - mainIdleSinceMs)
                    if (wait <= 0) return
                    lock.wait(wait.coerceAtMost(POLL_MS))
                } else {
                    // The timed wait also catches changes that do not notify, such as reset of the
                    // idle time by reportMainBytes.
                    lock.wait(POLL_MS) // re-check once main goes busy and comes back
                }
            }
            throw InterruptedException()
        }
    }

    /** Bounded [awaitOpen]: returns `true` once the gate is open, `false` once [timeoutMs] of
     * clock time has passed without it opening. Waits in slices of at most [POLL_MS]. */
    @Throws(InterruptedException::class)
    fun awaitOpen(timeoutMs: Long): Boolean {
        // The deadline uses the injected clock, while lock.wait uses real time, so each slice is
        // recomputed from clock().
        val deadline = clock() + timeoutMs
        synchronized(lock) {
            while (!Thread.interrupted()) {
                val now = clock()
                if (mayReadLocked() && now - mainIdleSinceMs >= settleMs) return true
                val remaining = deadline - now
                if (remaining <= 0) return false
                val settleSlice = if (mayReadLocked()) (settleMs - (now - mainIdleSinceMs)) else POLL_MS
                // The slice is clamped to at least 1 ms, because wait(0) would block with no
                // timeout.
                lock.wait(minOf(remaining, minOf(settleSlice.coerceAtLeast(1), POLL_MS)))
            }
            throw InterruptedException()
        }
    }

    /** Return to the fresh state (hold released, main assumed busy). Fires [fireClose] if the
     * gate was readable and notifies hold listeners if a hold was set. */
    fun reset() {
        val closing: Boolean
        val wasHold: Boolean
        synchronized(lock) {
            // reset does not clear refilling or mainIdleSinceMs. mainBusy = true keeps the gate
            // shut until main next reports idle.
            closing = mayReadLocked()
            wasHold = holdRequested
            holdRequested = false
            mainBusy = true
            mainAheadMs = 0L
            lock.notifyAll()
        }
        if (closing) fireClose("reset")
        if (wasHold) holdListeners.forEach { it(false) }
    }

    /** One-line snapshot of the gate state for logging. */
    fun debugState(): String = synchronized(lock) {
        "hold=$holdRequested mainBusy=$mainBusy ahead=${mainAheadMs / 1000}s " +
            "idleFor=${if (mainBusy) -1L else clock() - mainIdleSinceMs}ms " +
            "open=${mayReadLocked() && clock() - mainIdleSinceMs >= settleMs}"
    }

    // Called only after the lock is released. closeReasonLogger is read once, so it may be cleared
    // concurrently.
    private fun fireClose(reason: String = "") {
        closeReasonLogger?.invoke(reason)
        closeListeners.forEach { it() }
    }

    companion object {
        /**
         * Process-wide instance used by default by PreviewHoldLoadControl, so player and preview
         * share one gate.
         */
        val shared by lazy { OneConnectionGate() }

        /** Minimum buffered-ahead of main before the preview may read. */
        const val MIN_AHEAD_MS = 30_000L
        /** Depth of the refill band above [MIN_AHEAD_MS] that main fills before parking again. */
        const val REFILL_MS = 15_000L
        /** Time main must stay idle before the gate opens. */
        const val SETTLE_MS = 400L
        /**
         * Upper bound on how stale a waiter's view can get when a change comes without notifyAll.
         */
        private const val POLL_MS = 100L
    }
}
