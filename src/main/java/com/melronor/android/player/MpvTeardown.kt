/*
 * Runs mpv teardown work on one lazily created worker thread, so every task runs in the order it
 * was submitted. detachSurface posts a detach and blocks the caller on a latch for at most
 * detachWaitMs. release queues observer removal and close behind that detach, then shuts the
 * executor down and clears both fields, so the next call builds a new thread. Both fields are read
 * and written without synchronization.
 */
package com.melronor.android.player

import android.util.Log
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Keeps libmpv teardown off the main thread.
 *
 * The render context is detached on a background thread while the caller waits only for a bounded
 * period. While a detach is pending, a follow-up detach is refused instead of waiting again.
 * Closing the mpv handle runs entirely on the background thread.
 */
class MpvTeardown(
    private val detachWaitMs: Long = DETACH_WAIT_MS,
    private val now: () -> Long = { System.nanoTime() / 1_000_000 },
    private val log: (String) -> Unit = { Log.i(TAG, it) },
) {
    // Null until first use and again after release, which has already shut the old executor down.
    private var executor: ExecutorService? = null
    // Latch of the latest detach; a count above zero means that task has not finished.
    private var pendingDetach: CountDownLatch? = null

    private fun executor(): ExecutorService =
        executor ?: Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "mpv-teardown")
        }.also { executor = it }

    /**
     * Returns true when the detach finished inside the budget and false when it kept going or a
     * previous detach is still pending — in both cases the caller may release the Surface afterwards.
     */
    fun detachSurface(detach: () -> Unit): Boolean {
        val previous = pendingDetach
        // While an earlier detach is stuck, every later call returns false at once and queues
        // nothing more.
        if (previous != null && previous.count > 0L) {
            log("mpv detach still pending; main thread not waiting again")
            return false
        }
        val done = CountDownLatch(1)
        // Taken before posting, so the logged time includes queue wait: posted at 1000 and
        // released at 1040 logs 40 ms.
        val posted = now()
        pendingDetach = done
        executor().execute {
            try {
                detach()
            } catch (e: Throwable) {
                log("mpv detach failed: ${e.message}")
            } finally {
                // Counting down in finally frees the waiting caller even when detach throws.
                done.countDown()
            }
        }
        // On timeout the task keeps running and pendingDetach still holds its latch.
        val finished = done.await(detachWaitMs, TimeUnit.MILLISECONDS)
        log(
            if (finished) {
                "mpv surface detached in ${now() - posted} ms"
            } else {
                "mpv surface detach still running after $detachWaitMs ms: Surface released anyway"
            },
        )
        return finished
    }

    /** Detaches the surface, then removes observers and closes mpv on the background thread. */
    fun release(
        detach: () -> Unit,
        close: () -> Unit,
        unobserve: () -> Unit = {},
    ) {
        // The result is ignored because close is queued on the same single thread, so it never
        // starts before the detach ends.
        detachSurface(detach)
        val service = executor()
        val queued = now()
        service.execute {
            val started = now()
            try {
                unobserve()
            } catch (e: Throwable) {
                log("mpv observer removal failed: ${e.message}")
            }
            try {
                close()
            } catch (e: Throwable) {
                log("mpv close failed: ${e.message}")
            }
            log("mpv terminate took ${now() - started} ms (queued ${started - queued} ms, background)")
        }
        // Already queued tasks still run after shutdown.
        service.shutdown()
        executor = null
        // Cleared so a detach after release is not refused because of the old latch.
        pendingDetach = null
    }

    // Shares the worker queue, so tasks stay ordered with detach and close, and failures are only
    // logged.
    fun run(task: () -> Unit) {
        executor().execute {
            try {
                task()
            } catch (e: Throwable) {
                log("mpv task failed: ${e.message}")
            }
        }
    }

    companion object {
        private const val TAG = "MpvTeardown"

        const val DETACH_WAIT_MS: Long = 1_500L
    }
}
