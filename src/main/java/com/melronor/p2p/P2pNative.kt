/*
 * Exposes native entry points through JNI that exchange JSON strings, and checks once whether the
 * native library loads.
 */
package com.melronor.p2p

object P2pNative {
  @Volatile private var loaded: Boolean? = null

  fun available(): Boolean {
    // The first result, success or failure, is cached, so a failed load is never retried.
    return loaded ?: runCatching {
      System.loadLibrary("melronor_p2p")
      true
    }.getOrDefault(false).also { loaded = it }
  }

  /**
   * Calling any external function before a successful load throws UnsatisfiedLinkError.
   */
  @JvmStatic external fun start(configJson: String): String

  @JvmStatic external fun shutdown()

  @JvmStatic external fun options(capabilityJson: String): String

  @JvmStatic external fun open(requestJson: String): String

  @JvmStatic external fun status(id: String): String

  @JvmStatic external fun close(id: String): Boolean

  @JvmStatic external fun closeAll()

  @JvmStatic external fun clearCache(dir: String): Long

  @JvmStatic external fun activeSources(): Long
}
