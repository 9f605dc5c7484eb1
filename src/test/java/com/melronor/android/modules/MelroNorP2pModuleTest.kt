/*
 * Checks MelroNorP2pModule's engine lifecycle and its cache accounting. Most methods resolve with
 * a JSON string, which the json helper parses. Streams can only be opened after start, and closing
 * the last stream shuts the engine down again. Cache usage and clearing work on files under the
 * static cacheDir without starting the engine.
 */
package com.melronor.android.modules

import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MelroNorP2pModuleTest {
  private val host = ModulesHost(withActivity = false)
  private val p2p: MelroNorP2pModule = host.module("MelroNorP2p")

  /**
   * Settles the call and parses the promise's string value as a JSON object.
   */
  private fun json(call: (com.melronor.android.testhost.RecordingPromise) -> Unit) = JSONObject(settle(call).value as String)

  @Test fun engineStartsOpensAndClosesAStreamThenStops() {
    assertEquals(true, settle { p2p.available(it) }.value)
    assertTrue(json { p2p.options(it) }.getInt("max_peers") > 0)
    assertEquals("not_started", json { p2p.open("{}", it) }.getString("error"))

    // The first start reports started:true, and a second start while running resolves with an
    // empty JSON object.
    assertEquals(true, json { p2p.start("standard", 5e8, it) }.getBoolean("started"))
    assertEquals("{}", settle { p2p.start("standard", 5e8, it) }.value)
    val id = json { p2p.open("""{"uri":"magnet:?xt=urn:btih:00"}""", it) }.getString("id")
    assertEquals("open", json { p2p.status(id, it) }.getString("state"))
    // activeSources counts open streams and is returned as a double.
    assertEquals(1.0, settle { p2p.activeSources(it) }.value)

    assertEquals(true, settle { p2p.close(id, it) }.value)
    assertEquals("closed", json { p2p.status(id, it) }.getString("state"))
    // the last stream closed: the engine is shut down, and a new stream needs a new start
    assertEquals("not_started", json { p2p.open("{}", it) }.getString("error"))
    assertEquals(0.0, settle { p2p.activeSources(it) }.value)
    // closeAll still resolves true after the engine has already stopped.
    assertEquals(true, settle { p2p.closeAll(it) }.value)
  }

  @Test fun cacheIsMeasuredWithoutTheEngineAndCleared() {
    // Usage includes files in subdirectories of the cache. clearCache resolves with the bytes it
    // removed, here 3000, and usage then reads 0.
    File(MelroNorP2pModule.cacheDir(host.app), "piece/0").apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(3000))
    assertEquals(3000.0, settle { p2p.cacheUsage(it) }.value)
    assertEquals(3000.0, settle { p2p.clearCache(it) }.value)
    assertEquals(0.0, settle { p2p.cacheUsage(it) }.value)
  }
}
