/*
 * Installs a process-wide uncaught-exception handler that queues a crash record, then passes the
 * error to the previous handler or kills the process. The record holds the error type and message,
 * a memory note, the current screen and the recent-screen trail. install must run first. It sets
 * the application and store that every other method checks for, reads the enabled flag and
 * previous-process breadcrumbs from shared preferences, and starts a thread that collects earlier
 * exit reasons. setScreen keeps breadcrumbs in memory for the handler and persists them for the
 * next launch. awaitExitReasons blocks on a latch that the collection thread releases.
 */
package com.melronor.android.modules

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Debug
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.system.exitProcess

object NativeCrashReporter {
  private const val PREFS = "melronor_native_crash_reporting"
  private const val ENABLED = "enabled"
  private const val SCREEN = "last_screen"
  private const val SCREENS = "last_screens"
  private const val MAX_SCREENS = 6

  private lateinit var application: Application
  private lateinit var store: NativeCrashQueueStore
  /**
   * compareAndSet lets only the first call to install proceed, even when calls race, so the
   * handler is never wrapped twice.
   */
  private val installed = AtomicBoolean(false)
  /**
   * Set by the first crash and never reset, so a nested or concurrent crash is forwarded without
   * writing a second record.
   */
  private val handlingCrash = AtomicBoolean(false)
  private val reportingEnabled = AtomicBoolean(true)

  // Breadcrumbs cached in memory so a crash carries them without a synchronous disk read.
  // currentScreen is seeded from prefs in install().
  @Volatile private var currentScreen: String? = null
  @Volatile private var recentScreens: List<String> = emptyList()

  // Signals that the exit-reason thread has finished.
  private val exitReasonsCollected = CountDownLatch(1)

  fun install(app: Application) {
    if (!installed.compareAndSet(false, true)) {
      return
    }

    application = app
    store = NativeCrashQueueStore(app.filesDir.resolve("native-crashes"))
    val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    reportingEnabled.set(prefs.getBoolean(ENABLED, true))
    // Cold-start breadcrumbs from the previous process: read once here.
    val lastScreen = prefs.getString(SCREEN, null)
    currentScreen = lastScreen
    // The trail is stored joined with '>', so splitting restores it; a missing value splits into
    // one empty piece, which the filter drops, giving an empty list.
    val lastScreens = prefs.getString(SCREENS, null).orEmpty().split('>').filter { it.isNotEmpty() }

    // Attach a version summary to the process state.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      runCatching {
        app.getSystemService(ActivityManager::class.java)?.setProcessStateSummary(
          NativeCrashQueueStore.processSummaryFor("1.6.1"),
        )
      }
    }

    // Collect prior-process exit reasons off the main thread.
    if (reportingEnabled.get()) {
      Thread({
        try {
          ExitReasonCollector.collect(
            app,
            prefs,
            store,
            lastScreen,
            NativeCrashQueueStore.screensToken(lastScreens),
          )
        } finally {
          // Counted down in finally so a failing collection still releases anyone waiting in
          // awaitExitReasons.
          exitReasonsCollected.countDown()
        }
      }, "melronor-exit-reasons").apply { priority = Thread.MIN_PRIORITY }.start()
    } else {
      // Released at once when reporting is disabled, so awaitExitReasons does not wait out its
      // timeout.
      exitReasonsCollected.countDown()
    }

    // Captured before the handler is replaced, so every crash is still passed down the existing
    // chain.
    val previous = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { thread, error ->
      if (reportingEnabled.get() && handlingCrash.compareAndSet(false, true)) {
        val type = error.javaClass.simpleName.ifBlank { "Throwable" }
        // Memory context for the message; any failure here falls back to an empty note.
        val runtime = Runtime.getRuntime()
        val memoryNote = runCatching {
          NativeCrashQueueStore.memoryNote(
            error,
            runtime.maxMemory(),
            runtime.totalMemory(),
            runtime.freeMemory(),
            Debug.getNativeHeapAllocatedSize(),
          )
        }.getOrDefault("")
        // The message is cut to 200 characters before the memory and screen notes are appended, so
        // a long message cannot crowd them out.
        store.add(
          "android-native-fatal",
          "${type}: ${error.message.orEmpty()}".take(200) +
            memoryNote +
            currentScreen?.let { " | screen=$it" }.orEmpty(),
          stack = NativeCrashQueueStore.fatalStack(error),
          appVersion = "1.6.1",
          context = NativeCrashQueueStore.screensToken(recentScreens),
        )
      }

      if (previous != null) {
        previous.uncaughtException(thread, error)
      } else {
        // With no earlier handler, the process is ended here rather than left running after an
        // uncaught error.
        android.os.Process.killProcess(android.os.Process.myPid())
        exitProcess(10)
      }
    }
  }

  fun pending(): List<NativeCrashRecord> = if (::store.isInitialized) store.pending() else emptyList()

  fun acknowledge(id: String): Boolean = ::store.isInitialized && store.acknowledge(id)

  fun setEnabled(enabled: Boolean) {
    if (!::application.isInitialized) {
      return
    }

    reportingEnabled.set(enabled)
    // commit writes synchronously, so the flag is on disk before the queue is cleared.
    application.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(ENABLED, enabled).commit()
    if (!enabled) {
      store.clear()
    }
  }

  /**
   * Waits up to [timeoutMs] for the exit-reason collection started in [install]. Returns at once
   * if the reporter is not installed.
   */
  fun awaitExitReasons(timeoutMs: Long) {
    if (!::store.isInitialized) {
      return
    }
    // The await result is ignored; a timeout or interrupt simply returns.
    runCatching { exitReasonsCollected.await(timeoutMs, TimeUnit.MILLISECONDS) }
  }

  /**
   * Records the screen the user is on, sanitized to route-safe characters. Updates the in-memory
   * breadcrumbs synchronously and persists them asynchronously.
   */
  fun setScreen(screen: String) {
    if (!::application.isInitialized) {
      return
    }
    // For example, "home/Feed 2!" becomes "home/Feed2", and the result is capped at 60 characters.
    val safe = screen.filter { it.isLetterOrDigit() || it == '/' || it == '-' || it == '_' }.take(60)
    // Repeating the current screen is skipped, so the trail records only changes.
    if (safe.isEmpty() || safe == currentScreen) {
      return
    }
    currentScreen = safe
    // Keeps the newest six entries and drops the oldest first.
    recentScreens = (recentScreens + safe).takeLast(MAX_SCREENS)
    application.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
      .putString(SCREEN, safe)
      .putString(SCREENS, recentScreens.joinToString(">"))
      .apply()
  }
}
