/*
 * Drives the seek-preview native module end to end under Robolectric, and unit-checks the policy,
 * the one-connection gate, the frame cache and the gated HTTP source. Module tests open a local
 * file or a MockWebServer URL, request frames, mount the preview view and read its centre pixel.
 * Meanwhile they advance the main looper's virtual clock while real threads do the loading.
 * OneConnectionGate.shared is one object across tests, so tests that drive it directly reset it at
 * the end. Remote module tests idle 61 s of virtual time before scrubbing.
 */
package com.melronor.android.player.preview

import android.app.Activity
import android.content.ComponentCallbacks2
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.os.PowerManager
import android.view.View
import android.view.ViewGroup
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.LoadControl
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.SinglePeriodTimeline
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.melronor.android.player.preview.SeekPreviewPolicy.Verdict
import com.melronor.android.testhost.RecordingPromise
import com.melronor.android.testhost.RecordingReactContext
import com.melronor.android.ui.MelroNorUiPackage
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.time.Duration
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SeekPreviewTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * Records JS-module calls, so tests can look for the disabled event in jsCalls.
   */
  private val react = RecordingReactContext(app)
  private val ui = MelroNorUiPackage()
  /**
   * single() fails the test unless the UI package returns exactly one native module.
   */
  private val module = ui.createNativeModules(react).single() as MelroNorSeekPreviewModule
  /**
   * idle() runs posted main-thread work; idleFor() also advances Robolectric's clock, which the
   * 61-second idles use to get past the warm-up.
   */
  private val main = shadowOf(Looper.getMainLooper())
  private val servers = mutableListOf<MockWebServer>()

  @After fun tearDown() {
    // Idling after close() lets anything it posts to the main thread run before the servers shut
    // down.
    module.close()
    main.idle()
    servers.forEach { it.shutdown() }
  }

  private fun verdict(): String {
    val promise = RecordingPromise()
    module.getVerdict(promise)
    // The answer may be posted, so the looper is idled before the recorded value is read.
    main.idle()
    return (promise.value as ReadableMap).getString("verdict")!!
  }

  /** Lets main-thread work and the clock run until [done]. */
  private fun pumpUntil(what: String, done: () -> Boolean) {
    // A 30-second wall-clock limit; each round advances virtual main time by 50 ms and sleeps 2 ms
    // of real time so loader threads can progress.
    val end = System.nanoTime() + 30_000_000_000L
    while (!done()) {
      if (System.nanoTime() > end) fail("no $what")
      main.idleFor(Duration.ofMillis(50))
      Thread.sleep(2)
    }
  }

  /** The preview view as the host mounts it at [positionMs], 160×90 in an activity. */
  private fun previewView(positionMs: Long): View {
    // createView gets tag 2 and positionMs as a double, the type React props carry numbers in.
    val manager = ui.createViewManagers(react).single { it.name == "MelroNorSeekPreview" }
    val view = manager.createView(2, ThemedReactContext(react, react),
        ReactStylesDiffMap(JavaOnlyMap.of("positionMs", positionMs.toDouble())), null, null)
    // Attaching the view to a set-up activity at 160×90 lays it out with a size before it is
    // drawn.
    Robolectric.buildActivity(Activity::class.java).setup().get()
        .setContentView(view, ViewGroup.LayoutParams(160, 90))
    main.idle()
    return view
  }

  /**
   * Renders into a fresh ARGB bitmap and samples (80, 45), the centre of the 160×90 layout: alpha
   * 255 means a frame was painted, 0 means nothing was.
   */
  private fun View.centre(): Int =
      Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { draw(Canvas(it)) }.getPixel(80, 45)

  /**
   * Writes the default 30-sample tinyMp4 to the same path on each call and returns that path.
   */
  private fun localMedia() = File(app.filesDir, "preview.mp4").apply { writeBytes(tinyMp4()) }.path

  /**
   * Port 0 picks a free port; the host parameter lets a test listen on "localhost" rather than the
   * loopback address.
   */
  private fun server(dispatch: (RecordedRequest) -> MockResponse, host: String = "127.0.0.1") =
      MockWebServer().apply {
        dispatcher = object : Dispatcher() { override fun dispatch(request: RecordedRequest) = dispatch(request) }
        start(InetAddress.getByName(host), 0)
        servers += this
      }

  /** Answers ranges of [media] with 206, as a media host does. */
  private fun ranges(media: ByteArray): (RecordedRequest) -> MockResponse = { request ->
    val (from, to) = request.getHeader("Range")!!.removePrefix("bytes=").split("-").map { it.toInt() }
    val end = minOf(to, media.size - 1)
    MockResponse().setResponseCode(206).setHeader("Content-Type", "video/mp4")
        .setHeader("Content-Range", "bytes $from-$end/${media.size}")
        .setBody(Buffer().write(media, from, end - from + 1))
  }

  @Test fun localFrameIsDrawnUntilPreviewsAreTurnedOff() {

    module.open(localMedia(), null, JavaOnlyMap.of("durationMs", 30_000.0))
    module.requestFrame(12_000.0)
    val view = previewView(12_000)
    pumpUntil("local frame") { Color.alpha(view.centre()) == 255 }
    assertTrue(Color.red(view.centre()) in 120..140)

    // Turning previews off must clear the drawn frame back to transparent after one main idle.
    module.updateSettings(false, false)
    main.idle()
    assertEquals(0, Color.alpha(view.centre()))
  }

  @Test fun remoteFrameIsFetchedInRangesOnceMainIsParked() {
    val media = tinyMp4()
    val host = server(ranges(media))
    // The caller's headers include a Range of bytes=9-, yet the first request below must ask for
    // bytes=0-65535, while Authorization passes through unchanged.
    module.open("http://127.0.0.1:${host.port}/v.mp4", JavaOnlyMap.of("Authorization", "Bearer t", "Range", "bytes=9-"),
        JavaOnlyMap.of("durationMs", 30_000.0, "onMobileData", true))
    main.idleFor(Duration.ofSeconds(61)) // past the warm-up
    // Main's load control, wrapped as the Exo view wraps it.
    val mainLoad = PreviewHoldLoadControl(DefaultLoadControl())
    mainLoad.onPrepared(PlayerId.UNSET)
    val playing = SinglePeriodTimeline(C.TIME_UNSET, true, false, false, null, MediaItem.fromUri("http://127.0.0.1/main"))
    // Asks whether main keeps loading with 40,000,000 µs (40 s) already buffered, at position 0
    // and speed 1.
    fun mainLoads() = mainLoad.shouldContinueLoading(LoadControl.Parameters(PlayerId.UNSET, playing,
        MediaSource.MediaPeriodId(playing.getUidOfPeriod(0)), 0, 40_000_000, 1f, false, false, C.TIME_UNSET, C.TIME_UNSET))
    // Before any scrub there is no hold, so main keeps loading.
    assertTrue(mainLoads())
    module.beginScrub()
    module.requestFrame(20_000.0)
    val view = previewView(20_000)
    // Two virtual seconds and 300 real milliseconds give the loader time to reach the host if the
    // gate were open.
    main.idleFor(Duration.ofSeconds(2))
    Thread.sleep(300)
    assertEquals("the gate is shut while main loads", 0, host.requestCount)

    assertFalse(mainLoads()) // held: main parks 40 s ahead
    // The frame is awaited only after main has answered that it is held.
    pumpUntil("remote frame") { Color.alpha(view.centre()) == 255 }
    val first = host.takeRequest()
    assertEquals("bytes=0-65535", first.getHeader("Range"))
    assertEquals("Bearer t", first.getHeader("Authorization"))
    // Each preview range is expected on a connection that is not kept alive.
    assertEquals("close", first.getHeader("Connection"))
    // Ending the scrub drops the hold, so main must load again.
    module.endScrub()
    main.idle()
    assertTrue(mainLoads())
    mainLoad.onReleased(PlayerId.UNSET)
    module.close()
    main.idle()
    assertEquals(0, Color.alpha(view.centre()))
  }

  @Test fun refusedHostTurnsPreviewsOffAndTellsJs() {
    // Every request gets 403, and the URL uses a host name rather than an address.
    val host = server({ MockResponse().setResponseCode(403) }, "localhost")
    module.open("http://localhost:${host.port}/v.mp4", null, JavaOnlyMap.of("onMobileData", true))
    main.idleFor(Duration.ofSeconds(61))
    module.beginScrub()
    // With no main player, the shared gate is opened by hand: 40 s ahead and not busy, plus the
    // hold from beginScrub.
    OneConnectionGate.shared.reportMainAhead(40_000)
    OneConnectionGate.shared.reportMainBusy(false)
    module.requestFrame(5_000.0)
    pumpUntil("disabled event") { react.jsCalls.any { "MelroNorSeekPreviewDisabled" in it } }
    // The last JS call must name the disabled event with a tag field holding 403, the tag
    // refusal() gives a 403.
    assertTrue(react.jsCalls.last(), react.jsCalls.last().matches(Regex(".*MelroNorSeekPreviewDisabled.*tag.*403.*")))
    assertEquals("REFUSED", verdict())
    // Resets the shared gate so later tests do not start with these reports.
    OneConnectionGate.shared.reset()
  }

  @Test fun seekThatCancelsARunningLoadKeepsPreviewsOn() {
    // A slow host: a load that goes on to its next range waits for that answer when the seek lands.
    val media = tinyMp4(300, 3_000)
    val host = server({ ranges(media)(it).setHeadersDelay(150, TimeUnit.MILLISECONDS).setBodyDelay(20, TimeUnit.MILLISECONDS) })
    module.open("http://127.0.0.1:${host.port}/v.mp4", null, JavaOnlyMap.of("durationMs", 300_000.0, "onMobileData", true))
    main.idleFor(Duration.ofSeconds(61))
    module.beginScrub()
    OneConnectionGate.shared.reportMainAhead(40_000)
    OneConnectionGate.shared.reportMainBusy(false)
    module.requestFrame(60_000.0)
    // The second request arrives while the first is still loading, so the first load is cancelled
    // mid-range.
    module.requestFrame(150_000.0)
    val view = previewView(150_000)
    val disabled = { react.jsCalls.any { "MelroNorSeekPreviewDisabled" in it } }
    // Waiting for either outcome lets a wrongful disable fail at once through the assertion below,
    // not through the 30-second timeout.
    pumpUntil("frame at 150 s") { Color.alpha(view.centre()) == 255 || disabled() }
    assertFalse(react.jsCalls.toString(), disabled())
    assertEquals("ON", verdict())
    OneConnectionGate.shared.reset()
  }

  @Test fun getVerdictAnswersWhatThePolicyDecides() {
    // Before any open there is no stream, and the verdict is OFF.
    assertEquals("OFF", verdict())
    module.open(localMedia(), null, JavaOnlyMap.of("enabled", false))
    assertEquals("OFF", verdict())
    // On a local file, turning previews on skips the network rules and the warm-up, giving ON at
    // once.
    module.updateSettings(true, false)
    assertEquals("ON", verdict())
    val power = shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager)
    power.setIsPowerSaveMode(true)
    assertEquals("POWER_SAVE", verdict())
    // Power save is cleared so the next verdict comes from the trim level alone.
    power.setIsPowerSaveMode(false)
    module.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
    assertEquals("LOW_MEMORY", verdict())

    shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(
        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
            NetworkInfo.State.CONNECTED))
    // METERED ranks below LOW_MEMORY, so this verdict shows the new open drops the low-memory flag
    // while keeping the enabled setting from updateSettings.
    module.open("http://127.0.0.1:9/v.mp4", null, null)
    assertEquals("METERED", verdict())
    // Allowing mobile data moves the remote stream into the warm-up, which 61 s of virtual time
    // ends.
    module.updateSettings(true, true)
    assertEquals("WARMING_UP", verdict())
    main.idleFor(Duration.ofSeconds(61))
    assertEquals("ON", verdict())

    // Two failed extractions in a row (the file is missing) end previews for the file.
    module.open(File(app.filesDir, "missing.mp4").path, null, null)
    // Both requests fail on the missing file asynchronously, so the wait polls verdict() until
    // UNSUPPORTED appears.
    module.requestFrame(1_000.0)
    module.requestFrame(9_000.0)
    pumpUntil("UNSUPPORTED") { verdict() == "UNSUPPORTED" }
  }

  @Test fun policyRulesInOrder() {
    // Every input starts at its blocking value; each assertion turns off one rule to expose the
    // next.
    val all = SeekPreviewPolicy.Inputs(seekPreviewEnabled = true, analyzePreviewOnMobileData = false,
        streamIsLocal = false, connectionIsMetered = true, powerSaveActive = true, onLowMemory = true,
        mainVideoIsHdr = true, providerFailed = true, sessionJustStarted = true, hostRefused = true)
    val decide = SeekPreviewPolicy::decide
    // Order shown below: OFF, LOW_MEMORY, POWER_SAVE, REFUSED, UNSUPPORTED, METERED, WARMING_UP,
    // ON, and a local stream reaches ON even while metered and just started.
    assertEquals(Verdict.OFF, decide(all.copy(seekPreviewEnabled = false)))
    assertEquals(Verdict.LOW_MEMORY, decide(all))
    assertEquals(Verdict.POWER_SAVE, decide(all.copy(onLowMemory = false)))
    val noPressure = all.copy(onLowMemory = false, powerSaveActive = false)
    assertEquals(Verdict.REFUSED, decide(noPressure))
    // With no provider failure, an HDR main video alone still gives UNSUPPORTED.
    assertEquals(Verdict.UNSUPPORTED, decide(noPressure.copy(hostRefused = false, providerFailed = false)))
    val playable = noPressure.copy(hostRefused = false, providerFailed = false, mainVideoIsHdr = false)
    assertEquals(Verdict.METERED, decide(playable))
    assertEquals(Verdict.WARMING_UP, decide(playable.copy(analyzePreviewOnMobileData = true)))
    assertEquals(Verdict.ON, decide(playable.copy(streamIsLocal = true)))
    // hdrUnsafe holds at 32 and not at 33.
    assertTrue(SeekPreviewPolicy.hdrUnsafe(true, 32) && !SeekPreviewPolicy.hdrUnsafe(true, 33))

    assertEquals("403", SeekPreviewPolicy.refusal(403, "video/mp4"))
    // The content-type check ignores case and parameters and applies even to a 206.
    assertEquals("not_media", SeekPreviewPolicy.refusal(206, "Text/HTML; charset=utf-8"))
    assertEquals("not_media", SeekPreviewPolicy.refusal(200, "application/json"))
    assertEquals("conn", SeekPreviewPolicy.refusal(206, "video/mp4", ioError = true))
    // A 404 with no content type gives no tag, so not every error status refuses the host.
    assertNull(SeekPreviewPolicy.refusal(404, null))
    // The arguments are ComponentCallbacks2 trim levels: RUNNING_MODERATE 5, RUNNING_LOW 10,
    // RUNNING_CRITICAL 15, UI_HIDDEN 20, BACKGROUND 40; trimKills skips 5 and 20.
    assertEquals(listOf(false, true, true, false, true), listOf(5, 10, 15, 20, 40).map(SeekPreviewPolicy::trimKills))
    assertEquals(listOf(false, true, true), listOf(5, 10, 20).map(SeekPreviewPolicy::trimFrees))
  }

  @Test fun gateOpensOnlyForAHeldSettledMainFarEnoughAhead() {
    var now = 0L
    // A fake clock read through now, with a 1,000 ms minimum lead and a 100 ms settle time.
    val gate = OneConnectionGate(clock = { now }, minAheadMs = 1_000, settleMs = 100)
    var closes = 0
    gate.addCloseListener { closes++ }
    gate.reportMainAhead(2_000)
    gate.reportMainBusy(false)
    now = 500
    // Main is ahead and idle, but nothing holds it, so the gate stays shut.
    assertFalse("no hold", gate.isOpen())
    gate.requestHold(true)
    // With the hold requested, the same state opens the gate at once.
    assertTrue(gate.isOpen())
    gate.reportMainAhead(500)
    // 500 ms ahead is under the 1,000 ms minimum, so the gate shuts and the listener counts one
    // close.
    assertFalse("main too close", gate.isOpen())
    assertEquals(1, closes)
    gate.reportMainAhead(2_000)
    gate.reportMainBytes() // main data restarts the settle time
    assertFalse(gate.isOpen())
    // At 650, 150 ms have passed since the bytes reported at 500, beyond the 100 ms settle, so
    // awaitOpen succeeds within its 10 ms.
    now = 650
    assertTrue(gate.awaitOpen(10))
    gate.reportMainBusy(true)
    assertFalse(gate.isOpen())
    // Closes rise from one to three across the settle restart and the busy report.
    assertEquals(3, closes)
  }

  @Test fun gateParksMainOnlyUnderAHoldAndRefillsAboveTheFloor() {
    // shouldHoldMain takes buffered time in microseconds; with a 1,000 ms minimum the hold starts
    // at 1,000,000 µs.
    val gate = OneConnectionGate(clock = { 0L }, minAheadMs = 1_000, settleMs = 0)
    // With no hold requested, main is not parked even 60 s ahead.
    assertFalse(gate.shouldHoldMain(60_000_000))
    gate.requestHold(true)
    assertTrue(gate.shouldHoldMain(1_000_000))
    // Just under 1 s ahead, main is let go to load.
    assertFalse(gate.shouldHoldMain(999_000))
    // Once let go, main is not parked again until it refills to 16 s; 15,999,000 µs is one
    // millisecond short.
    assertFalse("refilling", gate.shouldHoldMain(15_999_000))
    assertTrue(gate.shouldHoldMain(16_000_000))
  }

  @Test fun frameCacheEvictsLeastRecentlyUsedAndCoversRememberedSpans() {
    val evicted = mutableListOf<String>()
    val cache = PreviewFrameCache<String>(2) { evicted += it }
    cache.put(0, "a")
    cache.put(10_000, "b")
    // Reading key 0 makes "a" the most recent, so the next put evicts "b".
    cache.exact(0)
    cache.put(20_000, "c")
    assertEquals(listOf("b"), evicted)
    // 20,000 is 6 s from 26,000, inside the 30 s window; from 60,000 it is 40 s away, so nothing
    // is returned.
    assertEquals("c", cache.nearest(26_000, 30_000))
    assertNull(cache.nearest(60_000, 30_000))
    cache.rememberRequest(14_000, 20_000) // a request at 14 s landed on the 20 s key frame
    // 13 s lies within 2 s of the remembered 14 s request; 8 s is not covered.
    assertTrue(cache.covers(13_000, 2_000))
    assertFalse(cache.covers(8_000, 2_000))
    // Caps: 100 s gives 30 s, 2,000 s gives 100 s.
    assertEquals(listOf(30_000L, 100_000L), listOf(100_000L, 2_000_000L).map { PreviewFrameCache.nearestCapMs(it) })
  }

  @Test fun gatedSourceReadsGrowingRangesAndStopsWhenTheRangeIsIgnored() {
    // Each byte is its index mod 256, so a misplaced range breaks contentEquals.
    val media = ByteArray(300_000) { it.toByte() }
    // /ignores-ranges answers 200 with the whole body, /chunked streams it with no length, and any
    // other path honours ranges.
    val host = server({ request ->
      when (request.path) {
        "/ignores-ranges" -> MockResponse().setBody(Buffer().write(media))
        "/chunked" -> MockResponse().setChunkedBody(Buffer().write(media), 8192)
        else -> ranges(media)(request)
      }
    })
    // The gate is open from the start (held, zero thresholds, main not busy), so reads never wait
    // on it.
    val gate = OneConnectionGate(clock = { 1_000L }, minAheadMs = 0, settleMs = 0)
    gate.requestHold(true)
    gate.reportMainBusy(false)
    val source = GatedHttpDataSource.Factory({ OkHttpClient() to GatedHttpDataSource.Mode.SHARED_POOL },
        emptyMap(), gate).createDataSource()
    // open reports the full 300,000-byte length even though it fetches in ranges.
    assertEquals(300_000L, source.open(DataSpec(android.net.Uri.parse(host.url("/v").toString()))))
    val read = ByteArray(300_000)
    var at = 0
    // Each read must make progress until the buffer is full.
    while (at < read.size) at += source.read(read, at, read.size - at).also { assertTrue(it > 0) }
    source.close()
    assertTrue(read.contentEquals(media))
    // Range sizes grow from 65,536 bytes to 131,072, then the remaining 103,392 up to byte
    // 299,999.
    assertEquals(listOf("bytes=0-65535", "bytes=65536-196607", "bytes=196608-299999"),
        List(3) { host.takeRequest().getHeader("Range") })

    // A 200 to an open at position 5 stops the preview with tag http_200.
    val stopped = runCatching {
      source.open(DataSpec.Builder().setUri(host.url("/ignores-ranges").toString()).setPosition(5).build())
    }.exceptionOrNull()
    assertEquals("http_200", (stopped as GatedHttpDataSource.PreviewStopped).tag)

    // A body of unknown length read to its end still ends the transfer that open() started.
    var ends = 0
    val whole = GatedHttpDataSource.Factory({ OkHttpClient() to GatedHttpDataSource.Mode.SHARED_POOL }, emptyMap(), gate).createDataSource()
    whole.addTransferListener(object : TransferListener {
      override fun onTransferInitializing(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}
      override fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}
      override fun onBytesTransferred(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean, bytes: Int) {}
      override fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) { ends++ }
    })
    whole.open(DataSpec(android.net.Uri.parse(host.url("/chunked").toString())))
    // The chunked body gives no length up front, so reading goes on until END_OF_INPUT.
    while (whole.read(read, 0, read.size) != C.RESULT_END_OF_INPUT) continue
    whole.close()
    // Exactly one onTransferEnd across the end of input and close().
    assertEquals(1, ends)

    // A real transport failure (nothing listens on the port) still refuses with "conn".
    val refused = mutableListOf<String>()
    // Binds an ephemeral port and closes it at once, so connecting there fails at the transport.
    val closedPort = ServerSocket(0).use { it.localPort }
    runCatching { GatedHttpDataSource.Factory({ OkHttpClient() to GatedHttpDataSource.Mode.SHARED_POOL }, emptyMap(), gate,
        onRefused = { refused += it }).createDataSource().open(DataSpec(android.net.Uri.parse("http://127.0.0.1:$closedPort/v"))) }
    assertEquals(listOf("conn"), refused)
  }

  /** An [n] s MP4 with one video track, a sample a second and a sync sample every 5 s (nothing decodes the bytes). */
  private fun tinyMp4(n: Int = 30, sampleSize: Int = 200): ByteArray {
    // Four bytes, big-endian, the ByteBuffer default.
    fun int(v: Int) = ByteBuffer.allocate(4).putInt(v).array()
    // Two bytes, high byte first.
    fun short(v: Int) = byteArrayOf((v shr 8).toByte(), v.toByte())
    fun box(type: String, vararg parts: ByteArray): ByteArray {
      val body = parts.fold(ByteArray(0)) { a, b -> a + b }
      // The size field counts the 8-byte header (size and type) plus the body.
      return int(8 + body.size) + type.toByteArray() + body
    }
    // Like box, with a zero int ahead of the parts.
    fun full(type: String, vararg parts: ByteArray) = box(type, int(0), *parts)
    val matrix = listOf(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000).map(::int).reduce(ByteArray::plus)
    val entry = box("H263", ByteArray(6), short(1), ByteArray(16), short(640), short(360), int(0x480000),
        int(0x480000), int(0), short(1), ByteArray(32), short(24), short(0xFFFF))
    // moov is built twice, first with offset 0 to measure it; the offset is a fixed 4-byte int, so
    // both builds have the same length.
    fun moov(mdatAt: Int) = box("moov",
        full("mvhd", int(0), int(0), int(1000), int(n * 1000), int(0x10000), short(0x100), ByteArray(10), matrix,
            ByteArray(24), int(2)),
        box("trak",
            box("tkhd", int(7), int(0), int(0), int(1), int(0), int(n * 1000), ByteArray(16), matrix,
                int(640 shl 16), int(360 shl 16)),
            box("mdia",
                full("mdhd", int(0), int(0), int(1000), int(n * 1000), short(0x55c4), short(0)),
                full("hdlr", int(0), "vide".toByteArray(), ByteArray(13)),
                box("minf", box("stbl",
                    full("stsd", int(1), entry),
                    full("stts", int(1), int(n), int(1000)),
                    full("stsc", int(1), int(1), int(n), int(1)),
                    full("stsz", int(sampleSize), int(n)),
                    full("stco", int(1), int(mdatAt)),
                    full("stss", int(n / 5), *Array(n / 5) { int(it * 5 + 1) }))))))
    val ftyp = box("ftyp", "isom".toByteArray(), int(0), "isom".toByteArray())
    // The samples begin after ftyp, moov and mdat's own 8-byte header.
    val mdatAt = ftyp.size + moov(0).size + 8
    // Sample k is filled with byte k.
    return ftyp + moov(mdatAt) + box("mdat", ByteArray(n * sampleSize) { (it / sampleSize).toByte() })
  }
}
