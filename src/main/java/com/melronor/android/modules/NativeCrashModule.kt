/*
 * Exposes NativeCrashReporter to JS: toggling reporting, tagging the current screen, fetching
 * unacknowledged crash records and acknowledging them by id. pending runs on its own thread, waits
 * a bounded time for exit reasons, then turns each record into a map and resolves the Promise with
 * the array.
 */
package com.melronor.android.modules

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * Bridges [NativeCrashReporter] to the JS layer.
 */
class NativeCrashModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

  companion object {
    const val NAME = "MelroNorNativeCrash"

    /** [NativeCrashReporter.awaitExitReasons] blocks a thread while exit
        reasons are collected - so it runs OFF the RN thread, bounded by
        this cap, then the store drains in one hop. */
    private const val EXIT_REASONS_WAIT_MS = 3_000L

    private fun resolvePending(promise: Promise) {
      NativeCrashReporter.awaitExitReasons(EXIT_REASONS_WAIT_MS)
      val out = Arguments.createArray()
      for (record in NativeCrashReporter.pending()) {
        val map = Arguments.createMap()
        map.putString("id", record.id)
        map.putString("errorType", record.errorType)
        map.putString("message", record.message)
        map.putString("stack", record.stack)
        map.putString("appVersion", record.appVersion)
        // The bridge map has no long type, so millis go in as a Double; occurredAt and context
        // keys are left out when null.
        record.occurredAtMs?.let { map.putDouble("occurredAt", it.toDouble()) }
        record.context?.let { map.putString("context", it) }
        out.pushMap(map)
      }
      promise.resolve(out)
    }
  }

  override fun getName(): String = NAME

  @ReactMethod
  fun setEnabled(enabled: Boolean, promise: Promise) {
    NativeCrashReporter.setEnabled(enabled)
    // Resolves null only so JS can await completion of the toggle.
    promise.resolve(null)
  }

  @ReactMethod
  fun setScreen(screen: String) {
    NativeCrashReporter.setScreen(screen)
  }

  @ReactMethod
  fun pending(promise: Promise) {
    // Off the RN thread (see companion note).
    Thread({ resolvePending(promise) }, "melronor-crash-pending").start()
  }

  @ReactMethod
  fun acknowledge(id: String, promise: Promise) {
    // Resolves with whatever NativeCrashReporter.acknowledge returns for this id.
    promise.resolve(NativeCrashReporter.acknowledge(id))
  }
}
