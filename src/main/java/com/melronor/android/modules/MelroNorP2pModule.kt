/*
 * Bridges JavaScript calls to a native P2P streaming engine and keeps the engine running only
 * while it is in use. Every bridge method hands its work to `run`, which runs it on one shared
 * worker thread and settles the JavaScript promise with the result or the error. `start` builds a
 * JSON config from app directories and caller settings and records it once the engine accepts it.
 * `open` adds stream ids to a set, and `close`/`closeAll` remove them. After each removal,
 * `stopIfIdle` shuts the engine down when no ids remain.
 */
package com.melronor.android.modules

import android.app.ActivityManager
import android.content.Context
import android.os.StatFs
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.melronor.p2p.P2pNative
import org.json.JSONObject

/**
 * JS-facing MelroNorP2p bridge.
 *
 * Engine state is shared by the whole process: one worker thread, the config the
 * engine was started with and the ids of open streams. Repeated starts with the
 * same config are no-ops; engine results pass through as JSON. Once no stream is
 * open any more, the engine is shut down.
 */
class MelroNorP2pModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = NAME

  private fun engineReady(): Boolean = P2pNative.available()

  /**
   * Runs only on the worker thread. The recorded config is cleared even when `shutdown` throws, so
   * the next `start` always calls the engine again.
   */
  private fun stopIfIdle() {
    if (startedWith != null && openIds.isEmpty()) {
      runCatching { P2pNative.shutdown() }
      startedWith = null
    }
  }

  @ReactMethod
  fun available(promise: Promise) = run(promise) { engineReady() }

  @ReactMethod
  fun options(promise: Promise) = run(promise) {
    if (!engineReady()) null else P2pNative.options(capabilityJson(reactContext))
  }

  @ReactMethod
  fun start(profile: String, cacheBytes: Double, promise: Promise) = run(promise) {
    if (!engineReady()) {
      JSONObject().put("error", "engine_unavailable").toString()
    } else {
      val config = JSONObject()
        .put("cache_dir", cacheDir(reactContext).path)
        .put("state_dir", java.io.File(reactContext.noBackupFilesDir, "p2p").path)
        .put("profile", profile)
        .put("cache_bytes", cacheBytes.toLong())
        .put("upload", JSONObject().put("mode", "off"))
        .put("listen", true)
        .put("dht", true)
        .toString()

      // Returns an empty JSON object without calling the engine when an identical config is
      // already running. Any change, such as a different profile, does reach `P2pNative.start`.
      if (config == startedWith) return@run "{}"
      val result = P2pNative.start(config)
      // A result that is not valid JSON makes `JSONObject` throw, and `run` turns that into a
      // promise rejection. The config is recorded only when the result has no `error` key.
      if (!JSONObject(result).has("error")) startedWith = config
      result
    }
  }

  @ReactMethod
  fun open(requestJson: String, promise: Promise) = run(promise) {
    if (startedWith == null) {
      JSONObject().put("error", "not_started").toString()
    } else {
      val result = P2pNative.open(requestJson)
      // The result is tracked only if it parses and carries a non-empty `id`. Other results still
      // go back to JavaScript but do not keep the engine alive.
      runCatching { JSONObject(result).optString("id") }.getOrNull()
        ?.takeIf(String::isNotEmpty)
        ?.let(openIds::add)
      result
    }
  }

  @ReactMethod
  fun status(id: String, promise: Promise) = run(promise) { P2pNative.status(id) }

  @ReactMethod
  fun close(id: String, promise: Promise) = run(promise) {
    if (startedWith == null) {
      false
    } else {
      // The id is removed before the native close, so it stays untracked even if that call throws.
      openIds.remove(id)
      val result = P2pNative.close(id)
      stopIfIdle()
      result
    }
  }

  @ReactMethod
  fun closeAll(promise: Promise) = run(promise) {
    // Tracked ids are cleared even when the engine was never started, which leaves `stopIfIdle`
    // with nothing to wait for.
    if (startedWith != null) P2pNative.closeAll()
    openIds.clear()
    stopIfIdle()
    true
  }

  @ReactMethod
  fun clearCache(promise: Promise) = run(promise) {
    if (!engineReady()) 0.0
    else P2pNative.clearCache(cacheDir(reactContext).path).toDouble()
  }

  @ReactMethod
  fun activeSources(promise: Promise) = run(promise) {
    if (startedWith == null) 0.0 else P2pNative.activeSources().toDouble()
  }

  @ReactMethod
  fun cacheUsage(promise: Promise) = run(promise) {
    // Sums the on-disk file sizes under the cache directory without going through the engine, so
    // it also works while the engine is stopped.
    cacheDir(reactContext).walkTopDown().filter { it.isFile }.sumOf { it.length() }.toDouble()
  }

  /**
   * Every caller's block, and so every touch of `openIds` and `startedWith`, runs on the single
   * worker in submission order. The block's return value resolves the promise, and any `Throwable`
   * rejects it.
   */
  private fun run(promise: Promise, block: () -> Any?) {
    worker.execute {
      try {
        promise.resolve(block())
      } catch (error: Throwable) {
        promise.reject("MELRONOR_P2P_ERROR", error.message ?: error.javaClass.simpleName, error)
      }
    }
  }

  companion object {
    const val NAME = "MelroNorP2p"

    // Config the engine was last started with; null while the engine is stopped.
    @Volatile
    private var startedWith: String? = null
    /**
     * A plain set that needs no locking because only blocks running on the worker thread use it.
     */
    private val openIds = LinkedHashSet<String>()

    fun cacheDir(context: Context): java.io.File =
      java.io.File(context.cacheDir, "p2p")

    fun capabilityJson(context: Context): String {
      val activityManager =
        context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
      val memory = ActivityManager.MemoryInfo().also(activityManager::getMemoryInfo)
      // `mkdirs()` creates the cache directory before `StatFs` queries it. If the query still
      // fails, `free_storage` is reported as 0.
      val dir = cacheDir(context).apply { mkdirs() }
      return JSONObject()
        .put("total_ram", memory.totalMem)
        .put(
          "free_storage",
          runCatching { StatFs(dir.path).availableBytes }.getOrDefault(0L)
        )
        .put("cpu_cores", java.lang.Runtime.getRuntime().availableProcessors())
        .put("low_ram_flag", activityManager.isLowRamDevice)
        .toString()
    }

    // A single daemon thread runs every engine call in order.
    private val worker = java.util.concurrent.Executors.newSingleThreadExecutor { task ->
      Thread(task, "MelroNorP2p").apply { isDaemon = true }
    }
  }
}
