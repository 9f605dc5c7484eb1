/*
 * Tests the native crash pipeline with tombstones hand-built in protobuf wire format and exit
 * records added to the shadow ActivityManager. NativeCrashReporter is reinstalled so that it reads
 * the exit history and chains the default uncaught-exception handler. NativeCrashModule then hands
 * the queued records to JS until they are acknowledged. Further tests check
 * NativeCrashQueueStore's scrubbing, bound, file validation and screen tokens, TombstoneReader's
 * summaries of full and cut input, and ExitReasonCollector's choice of exits. The reporter's
 * installed flag and the default handler are process-wide, so they are reset and restored here.
 */
package com.melronor.android.modules

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder

@RunWith(RobolectricTestRunner::class)
class NativeCrashModuleTest {
  private val app = RuntimeEnvironment.getApplication()

  // protobuf by hand, for the tombstones the tests write
  private fun varint(v: Long): ByteArray {
    // Encodes 7 bits per byte, low bits first, with the high bit set on every byte but the last.
    // For example, 300 becomes 0xAC then 0x02.
    val out = ArrayList<Byte>(); var x = v
    while (x >= 0x80) { out += ((x and 0x7f) or 0x80).toByte(); x = x ushr 7 }
    return (out + x.toByte()).toByteArray()
  }
  /**
   * The key is the field number shifted left by 3 with wire type 0, so field 6 gives 0x30.
   */
  private fun num(field: Int, v: Long) = varint((field shl 3).toLong()) + varint(v)
  /**
   * Wire type 2 is followed by a varint length and the bytes. Infix calls bind left to right, so
   * the or applies after the shift, and field 16 gives key 130, encoded as 0x82 0x01.
   */
  private fun msg(field: Int, b: ByteArray) = varint((field shl 3 or 2).toLong()) + varint(b.size.toLong()) + b
  private fun str(field: Int, s: String) = msg(field, s.toByteArray())
  /**
   * A frame nests pc in field 1 and the library path in field 6. Only when a function name is
   * given are that name and an offset of 12 added in fields 4 and 5, which the summary shows as
   * foo+12.
   */
  private fun frame(pc: Long, file: String, func: String = "") = msg(4, num(1, pc) + (if (func.isEmpty()) ByteArray(0) else str(4, func) + num(5, 12)) + str(6, file))

  /**
   * The abort text has two lines, but the summary keeps only the first.
   */
  private val signal = msg(10, str(2, "SIGSEGV") + str(4, "SEGV_MAPERR")) + str(14, "bad thing\nmore")
  /**
   * Two threads with tids 7 and 42. Only thread 42 is named RenderThread and has frames.
   */
  private val threads = msg(16, num(1, 7) + msg(2, str(2, "other"))) +
    msg(16, num(1, 42) + msg(2, str(2, "RenderThread") + frame(0, "/system/lib64/libfoo.so", "foo") + frame(4096, "/data/app/liba.so")))
  // tid after the threads, and a 32-bit field (wire 5) to skip
  private val tombstone = signal + threads + varint((20 shl 3 or 5).toLong()) + byteArrayOf(1, 2, 3, 4) + num(6, 42)
  /**
   * The library path is cut to its file name, and a frame without a function prints its pc in hex,
   * 4096 as 0x1000.
   */
  private val summary = "signal SIGSEGV (SEGV_MAPERR)\nabort: bad thing\nthread RenderThread\n# 0 libfoo.so foo+12\n# 1 liba.so pc 0x1000"

  /**
   * Builds an exit record that by default is foreground (importance 100) and from the app's own
   * process, with pss 2048 and rss 4096. Its trace text is stored as ISO-8859-1 bytes.
   */
  private fun exit(reason: Int, ago: Long, importance: Int = 100, process: String = app.packageName, trace: String? = null) =
    ApplicationExitInfoBuilder.newBuilder().setProcessName(process).setReason(reason).setImportance(importance)
      .setTimestamp(System.currentTimeMillis() - ago).setPss(2048).setRss(4096).setDescription("why")
      .apply { trace?.let { setTraceInputStream(ByteArrayInputStream(it.toByteArray(Charsets.ISO_8859_1))) } }.build()

  @Test fun queuedExitAndUncaughtExceptionReachJsUntilAcknowledged() {
    // The pss 153600 and rss 204800 are in KB and show up as 150MB and 200MB. The process summary
    // supplies appVersion 1.6.1.
    shadowOf(app.getSystemService(ActivityManager::class.java)).addApplicationExitInfo(
      ApplicationExitInfoBuilder.newBuilder().setProcessName(app.packageName).setReason(ApplicationExitInfo.REASON_CRASH_NATIVE)
        .setTimestamp(System.currentTimeMillis() - 60_000).setDescription("crash").setPss(153600).setRss(204800).setImportance(100)
        .setProcessStateSummary(NativeCrashQueueStore.processSummaryFor("1.6.1")).setTraceInputStream(ByteArrayInputStream(tombstone)).build())
    val before = Thread.getDefaultUncaughtExceptionHandler()
    val passedOn = ArrayList<Throwable>()
    Thread.setDefaultUncaughtExceptionHandler { _, e -> passedOn += e }
    try {
      // MainApplication installed the reporter at start, before this exit existed: install it anew
      (NativeCrashReporter::class.java.getDeclaredField("installed").apply { isAccessible = true }
        .get(NativeCrashReporter) as AtomicBoolean).set(false)
      // Installing again makes the reporter read the exit history that now includes the native
      // crash.
      NativeCrashReporter.install(app)
      val crash: NativeCrashModule = ModulesHost(withActivity = false).module("MelroNorNativeCrash")
      // the start's exit-reason pass has already released pending()'s wait: wait for this one's record
      for (i in 0 until 100) if ((settle { crash.pending(it) }.value as ReadableArray).size() > 0) break else Thread.sleep(30)
      // Both home names reduce to the token homeFeed2 and appear once in the trail, and the oldest
      // name, x, falls out of it. The message still shows the last raw name, home/Feed2.
      for (s in listOf("x", "a", "b", "c", "d", "e", "home/Feed 2!", "home/Feed2")) crash.setScreen(s)
      // The message's token value is redacted, and the JS stack after "stack:" moves into the
      // record's stack under a js: heading.
      val error = IllegalStateException("boom token=abc stack:\nrender@main.jsbundle:10:5", IOException("disk"))
      // Throwing on a new thread sends the error to the default handler, which is the reporter;
      // join waits for it to finish.
      Thread { throw error }.apply { start(); join() }
      assertEquals(listOf<Throwable>(error), passedOn)

      val pending = settle { crash.pending(it) }.value as ReadableArray
      val records = (0 until pending.size()).map { pending.getMap(it)!! }.associateBy { it.getString("errorType") }
      val exit = records.getValue("android-native-crash")
      assertEquals("android-native-crash: crash | pss=150MB rss=200MB", exit.getString("message"))
      assertEquals(summary, exit.getString("stack"))
      assertEquals("1.6.1", exit.getString("appVersion"))
      // Importance 100 is reported as imp=foreground.
      assertEquals("pss=150MB rss=200MB imp=foreground", exit.getString("context"))
      val fatal = records.getValue("android-native-fatal")
      assertTrue(fatal.getString("message")!!.startsWith("IllegalStateException: boom token=<redacted>"))
      assertTrue(fatal.getString("message")!!.endsWith(" | screen=home/Feed2"))
      assertTrue(fatal.getString("stack")!!.startsWith("js:\nrender@main.jsbundle:10:5\n"))
      assertTrue(fatal.getString("stack")!!.contains("Caused by: java.io.IOException"))
      assertEquals("screens=a>b>c>d>e>homeFeed2", fatal.getString("context"))

      assertEquals(true, settle { crash.acknowledge(exit.getString("id")!!, it) }.value)
      // Only the fatal record remains after the exit's id is acknowledged.
      assertEquals(1, (settle { crash.pending(it) }.value as ReadableArray).size())
      settle { crash.setEnabled(false, it) }
      // Disabling the module makes pending return no records.
      assertEquals(0, (settle { crash.pending(it) }.value as ReadableArray).size())
    } finally {
      Thread.setDefaultUncaughtExceptionHandler(before)
    }
  }

  @Test fun queueStoreScrubsBoundsAndDropsWhatItCannotTrust() {
    val dir = File(app.cacheDir, "queue")
    // The store keeps at most two records.
    val store = NativeCrashQueueStore(dir, maxRecords = 2)
    // URLs, app data paths and password values are replaced. Free-text context is stored as null,
    // while the token-form context added below is kept.
    val first = store.add("t", "see https://x.example/a?b=1 in /data/user/0/app password: hunter2", 1000, context = "free text")!!
    assertEquals("see <url> in <path> password=<redacted>", first.message)
    assertNull(first.context)
    // A copy under a name that is not its own id, and a file that does not parse, are both deleted
    // by pending and not returned.
    File(dir, "${first.id}.crash").copyTo(File(dir, "5-5.crash"))
    File(dir, "6-6.crash").writeText("junk")
    assertEquals(listOf(first.id), store.pending().map { it.id })
    assertFalse(File(dir, "5-5.crash").exists() || File(dir, "6-6.crash").exists())

    store.add("t", "m", 2000, context = "pss=1MB imp=visible screens=a>b")
    store.add("t", "m", 3000)
    val kept = store.pending().sortedBy { it.occurredAtMs }
    // A third record with a bound of two drops the oldest, the one at 1000.
    assertEquals(listOf(2000L, 3000L), kept.map { it.occurredAtMs })
    assertEquals("pss=1MB imp=visible screens=a>b", kept[0].context)
    // An id that reaches outside the directory is refused.
    assertFalse(store.acknowledge("../${kept[0].id}"))
    // Acknowledging the same id twice returns true both times.
    assertTrue(store.acknowledge(kept[0].id) && store.acknowledge(kept[0].id))
    val y = "y".repeat(40)
    // Here the 60-character name is left out, the 41-character one is cut to 40, '!' is removed
    // and the empty name is skipped.
    assertEquals("screens=$y>Detail-2>Player_1>z", NativeCrashQueueStore.screensToken(listOf("x".repeat(60), y + "y", "Detail-2!", "", "Player_1", "z")))
  }

  @Test fun tombstoneReaderKeepsWhatParsesAndCapsFrames() {
    assertEquals(summary, TombstoneReader.summarize(tombstone))
    // Cut 20 bytes into the threads, the input gives only the signal and abort lines and no thread
    // line.
    assertEquals("signal SIGSEGV (SEGV_MAPERR)\nabort: bad thing", TombstoneReader.summarize(tombstone.copyOf(signal.size + 20)))
    val deep = msg(16, num(1, 1) + msg(2, (0 until 16).fold(ByteArray(0)) { b, i -> b + frame(i.toLong(), "libx.so") })) + num(6, 1)
    // Sixteen frames are capped at fourteen, numbered #0 to #13, and the last pc, 13, prints as
    // 0xd.
    assertEquals("#13 libx.so pc 0xd", TombstoneReader.summarize(deep)!!.lines().last())
    // An empty input yields null rather than an empty summary.
    assertNull(TombstoneReader.summarize(ByteArray(0)))
    // A crashing thread cut short keeps the frames read before the cut.
    val cut = signal + msg(16, num(1, 9) + msg(2, str(2, "Broken") + frame(0, "libfoo.so", "foo") + byteArrayOf(8, -128))) + num(6, 9)
    assertEquals("signal SIGSEGV (SEGV_MAPERR)\nabort: bad thing\nthread Broken\n# 0 libfoo.so foo+12", TombstoneReader.summarize(cut))
  }

  @Test fun exitReasonsKeepForegroundFaultsOnceEach() {
    val am = shadowOf(app.getSystemService(ActivityManager::class.java))
    val anr = "\"main\" prio=5 tid=1 Blocked\n  at com.a.B.run(B.java:42)\n  - waiting to lock <0x1>\n  at com.a.C.go(C.java:7)\n\n\"x\" tid=2 Native\n  at z.Z.z(Z.java:1)\n"
    // oldest first: the history lists the newest first, as the system does
    am.addApplicationExitInfo(exit(ApplicationExitInfo.REASON_CRASH_NATIVE, 4L * 24 * 3600 * 1000))
    am.addApplicationExitInfo(exit(ApplicationExitInfo.REASON_LOW_MEMORY, 3000))
    am.addApplicationExitInfo(exit(ApplicationExitInfo.REASON_LOW_MEMORY, 2000, importance = 400))
    am.addApplicationExitInfo(exit(ApplicationExitInfo.REASON_ANR, 1000, trace = anr))
    // This crash came from the app's :trailer process, not its main process.
    am.addApplicationExitInfo(exit(ApplicationExitInfo.REASON_CRASH_NATIVE, 500, process = app.packageName + ":trailer"))
    val store = NativeCrashQueueStore(File(app.cacheDir, "exits"))
    val prefs = app.getSharedPreferences("exits", Context.MODE_PRIVATE)
    ExitReasonCollector.collect(app, prefs, store, "home", "screens=a>b")
    // The second pass over the same preferences adds nothing, so each exit is reported once.
    ExitReasonCollector.collect(app, prefs, store, "home", "screens=a>b")

    val records = store.pending().associateBy { it.errorType }
    // Only one ANR record and one low-memory record remain. The old crash, the other process's
    // crash and one of the two low-memory exits leave no record.
    assertEquals(setOf("android-anr", "android-low-memory-kill"), records.keys)
    val anrRecord = records.getValue("android-anr")
    // 2048 KB prints as 2MB. The exits carry no process summary, so the crashed build is unknown.
    assertEquals("android-anr: why | screen=home | pss=2MB rss=4MB | crashedBuild=unknown", anrRecord.message)
    // The Blocked main thread of the trace gives anrlock=blocked, and the screens token is
    // appended.
    assertEquals("pss=2MB rss=4MB imp=foreground anrlock=blocked screens=a>b", anrRecord.context)
    // Exactly two stack lines carry the anr: prefix, matching the two at-frames of the main
    // thread.
    assertEquals(2, anrRecord.stack!!.lines().count { it.startsWith("anr: ") })
    assertNull(records.getValue("android-low-memory-kill").stack)
    // 1023 KB rounds down to 0MB, a negative rss is left out, 200 maps to visible, and "spinning"
    // adds no anrlock token.
    assertEquals("pss=0MB imp=visible", ExitReasonCollector.exitTokens(1023, -1, 200, "spinning"))
    // A negative pss is left out as well, 350 maps to cached, and "native" gives anrlock=native.
    assertEquals("imp=cached anrlock=native", ExitReasonCollector.exitTokens(-1, -1, 350, "native"))
  }
}
