/*
 * Drives the mpv player view through the same package, view manager and prop/command calls the
 * React host uses, then checks the events it records and the properties it leaves on mpv. Each
 * test sets props, attaches a Surface through a SurfaceView shadow, and polls the main looper
 * while loads finish on the player's worker thread. Shared helpers build a WAV, subtitle and CUE
 * fixture in a temporary folder and read back event payloads by name. The last two tests exercise
 * the decoder fallback gate and the teardown sequencer directly.
 */
package com.melronor.android.player

import android.content.Intent
import android.graphics.SurfaceTexture
import android.media.AudioManager
import android.os.Looper
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.events.Event
import com.melronor.android.testhost.RecordingReactContext
import com.sun.net.httpserver.HttpServer
import `is`.xyz.mpv.BaseMPVView
import java.io.File
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSurfaceView

/** Robolectric's SurfaceView holder has no Surface: this one has a valid Surface once a test creates it. */
@Implements(SurfaceView::class)
class SurfaceWithSurfaceShadow : ShadowSurfaceView() {
  /**
   * Stays null until a test assigns it, so the holder reports no Surface before play() runs.
   */
  var created: Surface? = null
  /**
   * A single holder instance is kept, so the callbacks the view registers on it are the ones
   * play() later invokes.
   */
  val testHolder = object : ShadowSurfaceView.FakeSurfaceHolder() {
    override fun getSurface(): Surface? = created
  }

  /**
   * Every getHolder call returns that same holder instead of Robolectric's default one.
   */
  @Implementation override fun getHolder(): SurfaceHolder = testHolder
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SurfaceWithSurfaceShadow::class])
class MelroNorMpvPlayerViewTest {
  /**
   * Each test gets a fresh folder, so the media() files never carry over between tests.
   */
  @get:Rule val dir = TemporaryFolder()

  private val app = RuntimeEnvironment.getApplication()
  /**
   * Records every dispatched event in order; sent() reads them back from here.
   */
  private val ctx = RecordingReactContext(app)
  // The host's path: the package hands out the manager, the manager makes the view with a tag.
  private val manager =
      MelroNorPlayerPackage().createViewManagers(ctx).first { it.name == "MelroNorMpvPlayerView" }
          as MelroNorMpvPlayerViewManager
  private val view = manager.createView(7, ThemedReactContext(ctx, ctx, null, 1), null, null, null)
  /**
   * The first child is the mpv view; the !! throws if its player has not been created yet.
   */
  private val mpv get() = (view.getChildAt(0) as BaseMPVView).mpv!!
  private var server: HttpServer? = null

  /**
   * Dropping the view releases its player after each test; the server exists only in the live
   * test.
   */
  @After fun tearDown() {
    manager.onDropViewInstance(view)
    server?.stop(0)
  }

  /**
   * Arguments alternate key and value, and the map goes through updateProperties the way the
   * host's prop diffs do.
   */
  private fun props(vararg keysAndValues: Any?) =
      manager.updateProperties(view, ReactStylesDiffMap(JavaOnlyMap.of(*keysAndValues)))

  // source, then the Surface: the view defers its load until the Surface is there.
  private fun play(vararg source: Any?) {
    props("source", JavaOnlyMap.of(*source))
    // The shadow of the mpv child view is where the Surface and holder callbacks live.
    val shadow = Shadow.extract<SurfaceWithSurfaceShadow>(view.getChildAt(0))
    shadow.created = Surface(SurfaceTexture(0))
    // Calling surfaceCreated is what releases the deferred load; toList copies the callbacks
    // first, so a callback that changes the list cannot break the loop.
    shadow.testHolder.callbacks.toList().forEach { it.surfaceCreated(shadow.testHolder) }
  }

  // 10 s of 8-bit mono WAV at 100 Hz, an English .srt beside it and a CUE sheet with two chapters.
  private fun media(): String {
    // A 44-byte header plus 1000 sample bytes gives 1044; the RIFF size is 1044 − 8 = 1036, and
    // 1000 bytes at 100 bytes per second gives the 10 s load duration.
    val data = ByteBuffer.allocate(1044).order(ByteOrder.LITTLE_ENDIAN)
    data.put("RIFF".toByteArray()).putInt(1036).put("WAVEfmt ".toByteArray()).putInt(16)
    data.putShort(1).putShort(1).putInt(100).putInt(100).putShort(1).putShort(8)
    data.put("data".toByteArray()).putInt(1000)
    File(dir.root, "film.wav").writeBytes(data.array())
    // The cue runs from 2 s to 4 s, so a seek to 3 s lands inside it.
    File(dir.root, "film.en.srt").writeText("1\n00:00:02,000 --> 00:00:04,000\nHello there\n")
    val cue = File(dir.root, "film.cue")
    // CUE INDEX values are minutes:seconds:frames, so track 02 starts at 5 s, the start the first
    // test expects for chapter 1.
    cue.writeText(
        "FILE \"film.wav\" WAVE\n  TRACK 01 AUDIO\n    TITLE \"Opening\"\n    INDEX 01 00:00:00\n" +
            "  TRACK 02 AUDIO\n    TITLE \"Middle\"\n    INDEX 01 00:05:00\n",
    )
    return cue.path
  }

  /**
   * getEventData is not public on Event, so reflection with isAccessible is needed to read a
   * payload.
   */
  private val dataOf = Event::class.java.getDeclaredMethod("getEventData").apply { isAccessible = true }

  private fun sent(name: String): List<ReadableMap> =
      ctx.events.filter { it.eventName == name }.map { dataOf.invoke(it) as ReadableMap }

  private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

  // Loads run on the view's mpv worker thread: idle the main looper until the condition holds.
  private fun waitFor(what: String, condition: () -> Boolean) {
    // With 400 tries, each idling the looper 20 ms of virtual time and sleeping 5 ms for real, the
    // worker thread gets at least 2 s before the test fails.
    repeat(400) {
      idle()
      if (condition()) return
      Thread.sleep(5)
    }
    fail("timed out waiting for $what")
  }

  /**
   * Returns every event with that name, not only the first count of them.
   */
  private fun await(name: String, count: Int = 1): List<ReadableMap> {
    waitFor(name) { sent(name).size >= count }
    return sent(name)
  }

  /**
   * The buffer events must start true then false; later ones are ignored through take(2).
   */
  @Test fun sourcePlaysOnTheStandInAndReportsLoadBufferProgressAndChapters() {
    play("uri", media())
    val load = await("topLoad").single()
    assertEquals(10.0, load.getDouble("duration"), 1e-9)
    assertFalse(load.getBoolean("isLive"))
    assertEquals(listOf(true, false), sent("topBuffer").map { it.getBoolean("isBuffering") }.take(2))
    assertEquals(0.0, await("topProgress").first().getDouble("currentTime"), 0.0)
    // Chapter index 1 is the second CUE track, "Middle", starting at 5 s.
    val chapters = sent("topChapters").single().getArray("chapters")!!
    assertEquals("Middle", chapters.getMap(1)!!.getString("title"))
    assertEquals(5.0, chapters.getMap(1)!!.getDouble("start"), 1e-9)
    // HTTPS certificates are checked against the CA bundle the app ships.
    assertEquals("yes", mpv.getPropertyString("tls-verify"))
    assertTrue(File(mpv.getPropertyString("tls-ca-file")!!).readText().contains("BEGIN CERTIFICATE"))
  }

  @Test fun trackListsAreSentAndSentAgainAfterASelection() {
    play("uri", media())
    await("topLoad")
    assertEquals("en", sent("topTextTracks").last().getArray("textTracks")!!.getMap(0)!!.getString("language"))
    assertEquals(1, sent("topAudioTracks").last().getArray("audioTracks")!!.size())
    assertFalse(sent("topTextTracks").last().getArray("textTracks")!!.getMap(0)!!.getBoolean("selected"))
    // Index 0 of the sent list has to end up as mpv sid "1", as the check below shows.
    props("selectedTextTrack", JavaOnlyMap.of("type", "index", "value", 0.0))
    waitFor("the re-sent text track") {
      sent("topTextTracks").last().getArray("textTracks")!!.getMap(0)!!.getBoolean("selected")
    }
    assertEquals("1", mpv.getPropertyString("sid"))
  }

  @Test fun seekCommandMovesPlaybackAndBringsTheCueAtTheTarget() {
    // The language choice is set before any source, so it must still apply once the load
    // completes.
    props("selectedTextTrack", JavaOnlyMap.of("type", "language", "value", "en"))
    play("uri", media())
    await("topLoad")
    // Command 1 is given a target of 3 s; topSeek reports the position before the seek (0) next to
    // the target.
    manager.receiveCommand(view, 1, JavaOnlyArray.of(3.0, true))
    val seek = await("topSeek").single()
    assertEquals(0.0, seek.getDouble("currentTime"), 0.0)
    assertEquals(3.0, seek.getDouble("seekTime"), 0.0)
    assertEquals("Hello there", await("topTimedText").last().getString("text"))
    assertEquals(3.0, mpv.getPropertyDouble("time-pos")!!, 1e-9)
  }

  @Test fun aNewSourceClearsTheCueAndReadsItsOwnAssHeader() {
    props("selectedTextTrack", JavaOnlyMap.of("type", "language", "value", "en"))
    val cue = media()
    play("uri", cue)
    await("topLoad")
    // What mpv reports for an ASS track (the stand-in keeps it as set); sid is 1 in both sources.
    mpv.setPropertyString("sub-text/ass-full", "Dialogue: 0,0:00:02.00,0:00:04.00,Default,,0,0,0,,Hello there")
    mpv.setPropertyString("sub-ass-extradata", "[Script Info]\nTitle: first")
    manager.receiveCommand(view, 1, JavaOnlyArray.of(3.0, true))
    waitFor("the first source's cue") { sent("topTimedText").lastOrNull()?.getString("text") == "Hello there" }
    assertEquals("[Script Info]\nTitle: first", sent("topTimedText").last().getString("assHeader"))
    // No wait follows this call: the cue is cleared at once when the source changes, before the
    // new load.
    props("source", JavaOnlyMap.of("uri", File(dir.root, "film.wav").path))
    assertTrue(sent("topTimedText").last().isNull("text"))
    await("topLoad", 2)
    // The header is read again for the new source instead of reusing the first one.
    mpv.setPropertyString("sub-ass-extradata", "[Script Info]\nTitle: second")
    manager.receiveCommand(view, 1, JavaOnlyArray.of(3.0, true))
    waitFor("the second source's cue") { sent("topTimedText").last().getString("text") == "Hello there" }
    assertEquals("[Script Info]\nTitle: second", sent("topTimedText").last().getString("assHeader"))
  }

  @Test fun reconnectReopensTheSameSourceAtItsStartPosition() {
    val uri = media()
    play("uri", uri)
    await("topLoad")
    // The same uri with reconnect set still makes a second load, which reports the start position
    // of 4 s.
    props("source", JavaOnlyMap.of("uri", uri, "reconnect", 1.0, "startPositionSeconds", 4.0))
    assertEquals(4.0, await("topLoad", 2)[1].getDouble("currentTime"), 1e-9)
  }

  @Test fun failingSourceSendsOneEndFileError() {
    play("uri", File(dir.root, "missing.wav").path)
    val error = await("topError").single().getMap("error")!!
    assertEquals("MPV_END_FILE", error.getString("errorCode"))
    assertTrue(error.getString("errorString")!!.contains("loading failed"))
    // Buffering has to end false even though no load event is ever sent.
    assertFalse(sent("topBuffer").last().getBoolean("isBuffering"))
    assertTrue(sent("topLoad").isEmpty())
  }

  @Test fun nightModeDownmixAndPassthroughSetAndClearTheirMpvOptions() {
    play("uri", media())
    await("topLoad")
    props("nightMode", true)
    assertEquals(NightModeCurve.mpvAf, mpv.getPropertyString("af"))
    // With passthrough on, audio-spdif gets the codec list.
    props("audioPassthrough", true)
    assertEquals("ac3,eac3,dts,dts-hd,truehd", mpv.getPropertyString("audio-spdif"))
    // Downmix to stereo empties audio-spdif while passthrough stays on, and af becomes the curve
    // for both flags.
    props("stereoDownmix", true)
    assertEquals("stereo", mpv.getPropertyString("audio-channels"))
    assertEquals("", mpv.getPropertyString("audio-spdif"))
    assertEquals(NightModeCurve.mpvAfFor(true, true), mpv.getPropertyString("af"))
    // Turning downmix off brings back auto-safe and the codec list, since passthrough is still on;
    // night mode off empties af.
    props("stereoDownmix", false, "nightMode", false)
    assertEquals("auto-safe", mpv.getPropertyString("audio-channels"))
    assertEquals("ac3,eac3,dts,dts-hd,truehd", mpv.getPropertyString("audio-spdif"))
    assertEquals("", mpv.getPropertyString("af"))
    props("audioPassthrough", false)
    assertEquals("", mpv.getPropertyString("audio-spdif"))
  }

  @Test fun seekToLiveReopensALiveSourceWithItsHeaders() {
    val tokens = Collections.synchronizedList(mutableListOf<String?>())
    // Port 0 lets the system pick a free port, which is read back below.
    server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
      createContext("/live.m3u8") { exchange ->
        tokens.add(exchange.requestHeaders.getFirst("X-Token") + "/" + exchange.requestHeaders.getFirst("X-Count"))
        // The playlist has no #EXT-X-ENDLIST, which marks an HLS stream as live.
        val body = "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4.0,\nseg1.ts\n".toByteArray()
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
      }
      start()
    }
    // The numeric header 2.0 has to arrive as "2", as the token check below shows.
    play("uri", "http://127.0.0.1:${server!!.address.port}/live.m3u8", "headers", JavaOnlyMap.of("X-Token", "t1", "X-Count", 2.0))
    assertTrue(await("topLoad").single().getBoolean("isLive"))
    // Command 2 takes no arguments; the reopen must resend both headers and produce exactly one
    // topSeek.
    manager.receiveCommand(view, 2, null)
    waitFor("the reopened source") { tokens.size == 2 && sent("topLoad").size == 2 }
    assertEquals(listOf("t1/2", "t1/2"), tokens)
    assertEquals(1, sent("topSeek").size)
  }

  @Test fun audioFocusFollowsPlaybackInterruptionsAndUnplugging() {
    play("uri", media())
    await("topLoad")
    // Lets the focus request made on playback reach the shadow AudioManager.
    idle()
    val audio = shadowOf(app.getSystemService(AudioManager::class.java))
    val request = audio.lastAudioFocusRequest!!.audioFocusRequest
    val listener = request.onAudioFocusChangeListener!!
    // A transient loss pauses playback but keeps the focus request.
    listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
    idle()
    assertEquals(true, mpv.getPropertyBoolean("pause"))
    assertNull(audio.lastAbandonedAudioFocusRequest)
    listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
    idle()
    assertEquals(false, mpv.getPropertyBoolean("pause"))
    // Unplugging pauses playback and abandons the same request that was granted earlier.
    app.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
    idle()
    assertEquals(true, mpv.getPropertyBoolean("pause"))
    assertEquals(request, audio.lastAbandonedAudioFocusRequest)
  }

  @Test fun decoderGateHoldsOnlyEarlyVideoDecoderFailures() {
    val gate = MpvDecoderFallbackGate()
    // A "cplayer" message and a "vd" message with the second argument true are not held; "vd" and
    // "ffmpeg/video" messages with it false are.
    assertFalse(gate.hold("cplayer", false, "open", true))
    assertFalse(gate.hold("vd", true, "late", true))
    assertTrue(gate.hold("vd", false, "first", false))
    assertTrue(gate.hold("ffmpeg/video", false, "chain", true))
    assertTrue(gate.hold("vd", false, "second chain", true))
    // Of the three held messages, "chain" is returned, and the next take gives null, so a take
    // empties the gate.
    assertEquals("chain", gate.takeOnFailure())
    assertNull(gate.takeOnFailure())
    gate.hold("vd", false, "no picture", false)
    // onPlaybackStart(true) returns nothing and leaves nothing to take, while
    // onPlaybackStart(false) returns the held message.
    assertNull(gate.onPlaybackStart(true))
    assertNull(gate.takeOnFailure())
    gate.hold("vd", false, "no picture", false)
    assertEquals("no picture", gate.onPlaybackStart(false))
  }

  @Test fun teardownDetachesThenUnobservesThenClosesOnItsWorker() {
    val steps = Collections.synchronizedList(mutableListOf<String>())
    val stuck = CountDownLatch(1)
    val teardown = MpvTeardown(detachWaitMs = 50, log = {})
    // A detach that does not finish within 50 ms returns false; a second detach while the first is
    // still stuck also returns false, and its block never reaches steps.
    assertFalse(teardown.detachSurface { stuck.await() })
    assertFalse(teardown.detachSurface { steps.add("second detach") })
    // Lets the blocked first detach finish so its thread can exit.
    stuck.countDown()
    val closed = CountDownLatch(1)
    // The blocks are passed as detach, close, unobserve, yet they run as detach, unobserve, then
    // close on the thread named mpv-teardown.
    MpvTeardown(log = {}).release(
        { steps.add("detach") },
        { steps.add("close on " + Thread.currentThread().name).also { closed.countDown() } },
        { steps.add("unobserve") },
    )
    assertTrue(closed.await(5, TimeUnit.SECONDS))
    assertEquals(listOf("detach", "unobserve", "close on mpv-teardown"), steps)
  }
}
