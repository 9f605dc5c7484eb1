package com.melronor.android.player

import android.app.Activity
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Looper
import androidx.media3.ui.AspectRatioFrameLayout
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import com.melronor.android.modules.PipController
import com.melronor.android.player.preview.OneConnectionGate
import com.melronor.android.testhost.RecordingReactContext
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.Collections
import kotlin.math.abs
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack

/**
 * The Exo component as the host gets it from MelroNorPlayerPackage, fed with media made here.
 * Robolectric has no media decoders, so every stream holds only tracks that need none: PCM audio
 * (WAV, or A_PCM in Matroska, which media3 passes to the sink as it is) and SubRip or WebVTT text.
 */
@RunWith(RobolectricTestRunner::class)
class MelroNorExoPlayerViewTest {
  private val app = RuntimeEnvironment.getApplication()
  private val host = RecordingReactContext(app)
  @Suppress("UNCHECKED_CAST")
  private val manager = MelroNorPlayerPackage().createViewManagers(host)
    .first { it.name == "MelroNorExoPlayerView" } as ViewManager<MelroNorExoPlayerView, *>
  private val view = manager.createView(7, ThemedReactContext(host, host), null, null, null)
  private val server = MockWebServer()

  @After fun unmount() {
    manager.onDropViewInstance(view)
    server.shutdown()
  }

  @Test fun localFilePlays() {
    props("source" to JavaOnlyMap.of("uri", file("a.mkv", mkv(audio = true)).toURI().toString()))
    val load = await("topLoad")
    assertEquals(2.0, load.getDouble("duration"), 0.01)
    assertEquals(listOf("en", "de"), tracks("topAudioTracks", "audioTracks").map { it.getString("language") })
    assertEquals(listOf("en", "fr"), tracks("topTextTracks", "textTracks").map { it.getString("language") })
    assertEquals(true, await("topBuffer").getBoolean("isBuffering"))
    assertFalse(await("topBuffer") { !it.getBoolean("isBuffering") }.getBoolean("isBuffering"))
    await("topProgress")
  }

  /** The Matroska stand-in reads the statistics tags and the cue index of the text tracks. */
  @Test fun matroskaSubtitleStatsAndCueTimesReachTheHost() {
    props("source" to JavaOnlyMap.of("uri", file("b.mkv", mkv(audio = true)).toURI().toString()))
    await("topLoad")
    val english = tracks("topTextTracks", "textTracks")[0]
    assertEquals("2", english.getString("framesTag"))
    assertEquals("00:00:02.000000000", english.getString("durationTag"))
    assertEquals(2, english.getInt("cueCount"))
    val cueTimes = await("topSubtitleCueTimes").getArray("tracks")!!.getMap(0)!!
    assertEquals(0, cueTimes.getInt("index"))
    assertEquals(listOf(200, 1500), ints(cueTimes.getArray("starts")!!))
    assertEquals(listOf(1000, 400), ints(cueTimes.getArray("durations")!!))
  }

  /** "World" is placed at the top ({\an8}), so it comes as topText; a new source clears the line shown. */
  @Test fun subtitleTrackSendsTimedText() {
    props("source" to JavaOnlyMap.of("uri", file("c.mkv", mkv(audio = false)).toURI().toString()))
    await("topTimedText") { it.getString("text") == "Hello" }
    props("source" to JavaOnlyMap.of("uri", file("c2.mkv", mkv(audio = false)).toURI().toString()))
    assertTrue(events("topTimedText").last().let { it.isNull("text") && it.isNull("topText") })
    await("topTimedText") { it.getString("topText") == "World" && it.getString("text") == null }
  }

  /** With a delay, a cue is held until its time plus the delay: "Hello" at 200 ms shows at 700 ms. */
  @Test fun subtitleDelayHoldsCues() {
    props("subtitleDelayMs" to 500.0, "source" to JavaOnlyMap.of("uri", file("g.mkv", mkv(audio = false)).toURI().toString()))
    await("topTimedText") { it.getString("text") == "Hello" }
    assertTrue(view.player.currentPosition >= 700)
  }

  /** An index chosen before the tracks exist is applied once they do. */
  @Test fun trackChoicesSendTrackEvents() {
    props(
      "selectedAudioTrack" to JavaOnlyMap.of("type", "index", "value", 1),
      "source" to JavaOnlyMap.of("uri", file("d.mkv", mkv(audio = true)).toURI().toString()),
    )
    await("topAudioTracks") { selected(it, "audioTracks") == 1 }
    props("selectedTextTrack" to JavaOnlyMap.of("type", "index", "value", 1))
    await("topTextTracks") { selected(it, "textTracks") == 1 }
    props("selectedTextTrack" to JavaOnlyMap.of("type", "disabled"))
    await("topTextTracks") { selected(it, "textTracks") == -1 }
  }

  @Test fun seekCommandSendsOnSeek() {
    props("paused" to true, "source" to JavaOnlyMap.of("uri", file("e.mkv", mkv(audio = false)).toURI().toString()))
    await("topLoad")
    manager.receiveCommand(view, "seek", JavaOnlyArray.of(1.25))
    assertEquals(1.25, await("topSeek").getDouble("seekTime"), 0.0)
    await("topProgress") { it.getDouble("currentTime") == 1.25 }
  }

  @Test fun urlCredentialsBecomeBasicHeaderForThatOrigin() {
    val body = wav(1, 8000, 8000) { _, _ -> 0 }
    server.dispatcher = object : Dispatcher() {
      override fun dispatch(request: RecordedRequest): MockResponse =
        if (request.getHeader("Authorization") == "Basic dXNlcjpwYXNz") MockResponse().setBody(Buffer().write(body))
        else MockResponse().setResponseCode(401)
    }
    server.start()
    props("source" to JavaOnlyMap.of("uri", "http://user:pass@127.0.0.1:${server.port}/a.wav", "headers", JavaOnlyMap.of("X-Count", 5.0)))
    await("topLoad")
    val request = server.takeRequest()
    assertEquals("Basic dXNlcjpwYXNz", request.getHeader("Authorization"))
    // A number from JS is sent as its text.
    assertEquals("5", request.getHeader("X-Count"))
    assertFalse(request.requestLine.contains("user") || request.headers.toString().contains("user:pass"))
  }

  @Test fun hlsPlaylistPlays() {
    serveHls()
    props(
      "selectedTextTrack" to JavaOnlyMap.of("type", "index", "value", 0),
      "source" to JavaOnlyMap.of("uri", server.url("/index.m3u8").toString(), "type", "hls"),
    )
    assertEquals(2.0, await("topLoad").getDouble("duration"), 0.01)
    await("topTimedText") { it.getString("text") == "Hls cue" }
  }

  /** A manifest that fails to parse as the given type is loaded once more as the type its Content-Type names. */
  @Test fun playlistOfTheOtherFormatIsReloadedOnce() {
    serveHls()
    props("source" to JavaOnlyMap.of("uri", server.url("/index.m3u8").toString(), "type", "dash"))
    await("topLoad")
    assertEquals("hls", view.formatOverride)
    assertTrue(events("topError").isEmpty())
  }

  private fun serveHls() {
    server.dispatcher = object : Dispatcher() {
      override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
        "/index.m3u8" -> MockResponse().setHeader("Content-Type", "application/vnd.apple.mpegurl").setBody(
          "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-PLAYLIST-TYPE:VOD\n" +
            "#EXTINF:2.0,\nseg.vtt\n#EXT-X-ENDLIST\n"
        )
        "/seg.vtt" -> MockResponse().setHeader("Content-Type", "text/vtt").setBody(
          "WEBVTT\nX-TIMESTAMP-MAP=MPEGTS:0,LOCAL:00:00:00.000\n\n00:00:00.200 --> 00:00:01.500\nHls cue\n"
        )
        else -> MockResponse().setResponseCode(404)
      }
    }
    server.start()
  }

  /** ConnectionRetryPolicy retries a 503 at start-up; the second answer plays. */
  @Test fun unavailableAnswerIsRetried() {
    server.enqueue(MockResponse().setResponseCode(503))
    server.enqueue(MockResponse().setBody(Buffer().write(wav(1, 8000, 8000) { _, _ -> 0 })))
    server.start()
    props("source" to JavaOnlyMap.of("uri", server.url("/retry.wav").toString()))
    await("topLoad")
    assertEquals(2, server.requestCount)
    assertTrue(events("topError").isEmpty())
  }

  @Test fun notFoundSendsErrorWithHttpFacts() {
    server.enqueue(MockResponse().setResponseCode(404).setHeader("Server", "nginx/1.25").setBody("gone"))
    server.start()
    props("source" to JavaOnlyMap.of("uri", server.url("/missing.wav").toString()))
    val error = await("topError").getMap("error")!!
    assertEquals("ERROR_CODE_IO_BAD_HTTP_STATUS", error.getString("errorCode"))
    assertEquals(404, error.getInt("httpStatus"))
    assertEquals(1, server.requestCount)
  }

  /**
   * 5.1 PCM with a quiet square wave on the front left only: the sink gets stereo (downmix), and the
   * left channel comes out at 2.5 times the level (night mode's make-up gain below its knee).
   */
  @Test fun downmixAndNightModeShapeThePcmAtTheSink() {
    val written = Collections.synchronizedList(ArrayList<Pair<Int, ByteArray>>())
    val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _: AudioTrack, data: ByteArray, format: AudioFormat ->
      written += format.channelCount to data.copyOf()
    }
    ShadowAudioTrack.addAudioDataListener(listener)
    try {
      props("stereoDownmix" to true, "nightMode" to true)
      props("source" to JavaOnlyMap.of("uri", file("f.wav", wav(6, 8000, 8000) { f, c -> if (c == 0) (if (f % 40 < 20) 300 else -300) else 0 }).toURI().toString()))
      await("topLoad")
      await("topAudioOutput") { !it.getBoolean("bitstream") }
      val (channels, pcm) = synchronized(written) { written.first { it.second.size >= 400 } }
      assertEquals(2, channels)
      val samples = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
      val left = (0 until samples.limit() step 2).map { samples[it].toInt() }
      val right = (1 until samples.limit() step 2).map { samples[it].toInt() }
      assertEquals(750, left.maxOf { abs(it) })
      assertEquals(0, right.maxOf { abs(it) })
    } finally {
      ShadowAudioTrack.removeAudioDataListener(listener)
    }
  }

  /** PiP entry fits the video whatever the resize mode; a dismissed PiP window pauses. */
  @Test fun pipFitsAndPauses() {
    props("resizeMode" to "cover")
    idle(50)
    assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, view.playerView.resizeMode)
    PipController.onAutoEnter()
    assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, view.playerView.resizeMode)
    PipController.onModeChanged(Robolectric.buildActivity(Activity::class.java).get(), false, true)
    assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, view.playerView.resizeMode)
    assertFalse(view.player.playWhenReady)
  }

  /** Held by the seek preview, main's loading parks once 30 s ahead, and the gate opens after settling. */
  @Test fun previewHoldParksMainLoading() {
    val gate = OneConnectionGate.shared
    gate.requestHold(true)
    try {
      props("paused" to true, "source" to JavaOnlyMap.of("uri", file("h.wav", wav(1, 8000, 800_000) { _, _ -> 0 }).toURI().toString()))
      until("open preview gate") { gate.isOpen() }
    } finally {
      gate.requestHold(false)
    }
  }

  // -- host side --

  private fun props(vararg values: Pair<String, Any>) =
    manager.updateProperties(view, ReactStylesDiffMap(JavaOnlyMap.of(*values.flatMap { it.toList() }.toTypedArray())))

  private fun events(name: String): List<JavaOnlyMap> =
    host.events.filter { it.eventName == name }.map { (it as MelroNorExoPlayerView.MelroNorPlayerEvent).getEventData() as JavaOnlyMap }

  /** Runs the main looper in 10 ms steps (the progress loop reposts itself) while the player's threads work. */
  private fun until(what: String, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (!done()) {
      check(System.currentTimeMillis() < deadline) { "no $what; got ${host.events.map { it.eventName }.distinct()}" }
      idle(10)
    }
  }

  private fun await(name: String, match: (JavaOnlyMap) -> Boolean = { true }): JavaOnlyMap {
    var found: JavaOnlyMap? = null
    until("matching $name") { found = events(name).firstOrNull(match); found != null }
    return found!!
  }

  private fun idle(ms: Long) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    Thread.sleep(2)
  }

  private fun tracks(event: String, key: String): List<JavaOnlyMap> =
    events(event).last().getArray(key)!!.let { array -> (0 until array.size()).map { array.getMap(it) as JavaOnlyMap } }

  private fun selected(event: JavaOnlyMap, key: String): Int {
    val array = event.getArray(key)!!
    return (0 until array.size()).firstOrNull { array.getMap(it)!!.getBoolean("selected") } ?: -1
  }

  private fun ints(array: ReadableArray) = (0 until array.size()).map { array.getInt(it) }

  private fun file(name: String, bytes: ByteArray) = File(app.filesDir, name).apply { writeBytes(bytes) }

  // -- media made here --

  private fun wav(channels: Int, rate: Int, frames: Int, sample: (Int, Int) -> Int): ByteArray {
    val size = frames * channels * 2
    val out = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN)
    out.put("RIFF".toByteArray()).putInt(36 + size).put("WAVEfmt ".toByteArray()).putInt(16)
      .putShort(1).putShort(channels.toShort()).putInt(rate).putInt(rate * channels * 2)
      .putShort((channels * 2).toShort()).putShort(16).put("data".toByteArray()).putInt(size)
    for (f in 0 until frames) for (c in 0 until channels) out.putShort(sample(f, c).toShort())
    return out.array()
  }

  /** EBML element with an 8-byte size. */
  private fun el(id: Long, vararg body: ByteArray): ByteArray {
    val content = body.fold(ByteArray(0), ByteArray::plus)
    val idSize = (1..4).first { id shr (8 * it) == 0L }
    return ByteArray(idSize) { (id shr (8 * (idSize - 1 - it))).toByte() } +
      ByteArray(8) { if (it == 0) 1 else (content.size.toLong() shr (8 * (7 - it))).toByte() } + content
  }

  private fun uint(id: Long, value: Long) = el(id, ByteArray(8) { (value shr (8 * (7 - it))).toByte() })
  private fun str(id: Long, value: String) = el(id, value.toByteArray())

  private fun block(track: Int, timeMs: Int, data: ByteArray, flags: Int) =
    byteArrayOf((0x80 or track).toByte(), (timeMs shr 8).toByte(), timeMs.toByte(), flags.toByte()) + data

  /**
   * Matroska, 2 s: with [audio], two silent PCM tracks (eng, deu, 8 kHz mono); two SubRip tracks
   * (eng: "Hello" 200–1200 ms, "World" at the top 1500–1900 ms; fra: "Bonjour"), statistics tags for the
   * English one, and cues ahead of the cluster that index every subtitle with its duration.
   */
  private fun mkv(audio: Boolean): ByteArray {
    fun pcmTrack(number: Long, language: String) = el(
      0xAE, uint(0xD7, number), uint(0x73C5, number * 11), uint(0x83, 2), str(0x86, "A_PCM/INT/LIT"),
      str(0x22B59C, language), el(0xE1, el(0xB5, ByteBuffer.allocate(8).putDouble(8000.0).array()), uint(0x9F, 1), uint(0x6264, 16)),
    )
    fun textTrack(number: Long, language: String) =
      el(0xAE, uint(0xD7, number), uint(0x73C5, number * 11), uint(0x83, 0x11), str(0x86, "S_TEXT/UTF8"), str(0x22B59C, language))
    val subtitles = listOf(Triple(3, 200, "Hello"), Triple(4, 200, "Bonjour"), Triple(3, 1500, "{\\an8}World"))
    val durations = mapOf("Hello" to 1000L, "Bonjour" to 1000L, "{\\an8}World" to 400L)
    val info = el(0x1549A966, uint(0x2AD7B1, 1_000_000), el(0x4489, ByteBuffer.allocate(8).putDouble(2000.0).array()))
    val tracks = el(0x1654AE6B, *(if (audio) arrayOf(pcmTrack(1, "eng"), pcmTrack(2, "deu")) else emptyArray()), textTrack(3, "eng"), textTrack(4, "fra"))
    val tags = el(
      0x1254C367,
      el(0x7373, el(0x63C0, uint(0x63C5, 33)), el(0x67C8, str(0x45A3, "NUMBER_OF_FRAMES"), str(0x4487, "2")),
        el(0x67C8, str(0x45A3, "DURATION"), str(0x4487, "00:00:02.000000000"))),
    )
    fun cues(clusterAt: Long) = el(0x1C53BB6B, *subtitles.map { (track, at, text) ->
      el(0xBB, uint(0xB3, at.toLong()), el(0xB7, uint(0xF7, track.toLong()), uint(0xF1, clusterAt), uint(0xB2, durations.getValue(text))))
    }.toTypedArray())
    val blocks = ArrayList<ByteArray>()
    for (at in 0 until 2000 step 100) {
      if (audio) for (track in 1..2) blocks += el(0xA3, block(track, at, ByteArray(1600), 0x80))
      for ((track, start, text) in subtitles) if (start in at until at + 100) {
        blocks += el(0xA0, el(0xA1, block(track, start, text.toByteArray(), 0)), uint(0x9B, durations.getValue(text)))
      }
    }
    val cluster = el(0x1F43B675, uint(0xE7, 0), *blocks.toTypedArray())
    val head = info + tracks + tags
    val segment = el(0x18538067, head, cues(0), cluster)
    val clusterAt = (segment.size - 12 - cluster.size).toLong()
    return el(0x1A45DFA3, str(0x4282, "matroska"), uint(0x4287, 4), uint(0x4285, 2)) +
      el(0x18538067, head, cues(clusterAt), cluster)
  }
}
