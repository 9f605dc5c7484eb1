package com.melronor.android.player

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.AttributeSet
import android.util.Log
import android.view.SurfaceHolder
import android.widget.FrameLayout
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.events.Event
import `is`.xyz.mpv.BaseMPVView
import `is`.xyz.mpv.MPV
import `is`.xyz.mpv.MPVNode
import `is`.xyz.mpv.Utils
import java.io.IOException
import java.util.Locale

@SuppressLint("ViewConstructor")
class MelroNorMpvPlayerView(context: Context) : FrameLayout(context), MPV.EventObserver, MPV.LogObserver {
  private data class TrackChoice(
      val type: String,
      val value: String?,
      val index: Int?,
  ) {
    companion object {
      fun language(value: String?): TrackChoice =
          TrackChoice(
              type = "language",
              value = value,
              index = null,
          )
    }
  }

  private data class MpvTrack(
      val index: Int,
      val mpvId: Int,
      val language: String,
      val title: String?,
      val selected: Boolean,
      val external: Boolean,
      // ffmpeg codec name (track-list/N/codec), lowercased.
      val codec: String = "",
      // Container disposition flags.
      val isForced: Boolean = false,
      val isDefault: Boolean = false,
      val isHearingImpaired: Boolean = false,
      // Raw NUMBER_OF_FRAMES / DURATION metadata tags; populated only for text tracks.
      val framesTag: String? = null,
      val durationTag: String? = null,
      // mpv's src-id; populated only for text tracks.
      val srcId: Int? = null,
  ) {
    // A bitmap subtitle format (PGS, VobSub, DVB, HDMV, XSUB).
    val isImageSub: Boolean
      get() =
          codec.contains("pgs") ||
              codec.contains("dvd_sub") ||
              codec.contains("vobsub") ||
              codec.contains("dvb_sub") ||
              codec.contains("hdmv") ||
              codec.contains("xsub")
  }

  private val reactContext: ReactContext = context as ReactContext
  private val mainHandler = Handler(Looper.getMainLooper())

  // The libmpv core + render surface. Null keeps the whole component inert (no loads,
  // no events) when the native libs failed to load on this device / ABI.
  private var mpvSurface: MpvSurfaceView? = null
  private var mpvLibraryError: String? = null
  private var initialized = false
  private var surfaceReady = false
  // A load requested before the Surface existed; replayed once it is ready.
  private var loadPendingSurface = false

  private var sourceUri: String? = null
  private var sourceHeaders: Map<String, String> = emptyMap()
  private var sourceReconnectSeq = 0
  // One-shot start position for a same-source reconnect, consumed by executeLoad.
  private var reconnectStartSec: Double? = null

  private var lastSubtitleText: String? = null
  private var lastSubtitleAss: String? = null
  // Cached ASS header keyed by the subtitle track id it was read for.
  private var assHeaderForTrack: Pair<Int, String?>? = null
  private var lastBytesEventAtMs = 0L
  private var lastCacheSpeedAtMs = -1L
  private var loadedForCurrentSource = false
  @Volatile
  private var liveForCurrentSource = false
  private var hasRenderedFrame = false
  private var errorSentForCurrentSource = false
  private var transientVideoWarningLogged = false
  private var hasPlaybackProgress = false
  private var firstFrameWatchdog: Runnable? = null
  // Set while a loadfile is replacing the previous source; the old source's end-file
  // and log noise are ignored until the new file starts.
  @Volatile
  private var awaitingStartFile = false

  private var currentPositionMsCache = 0L
  private var durationSecondsCache = 0.0
  // demuxer-cache-duration: seconds buffered ahead of playback.
  private var cacheDurationSecondsCache = 0.0
  // The downloaded-ahead position reported by demuxer-cache-time.
  private var bufferedPositionSecondsCache = 0.0
  private var cacheLogTick = 0
  private var lastProgressPositionMs = 0L
  private var lastProgressDurationSeconds = 0.0
  private var lastBufferingSent: Boolean? = null
  private var nightModeOn = false
  // The 2-channel downmix setting; composed with night mode by NightModeCurve.
  private var stereoDownmixOn = false
  // The pause mpv last reported.
  private var paused = false
  private var pausedForCache = false

  // Set once on intentional teardown; every later callback is ignored.
  @Volatile
  private var released = false

  private var observersAttached = false

  // The pause requested by JS; executeLoad re-applies it after loadfile.
  private var requestedPaused = false
  private var rate: Float = 1f
  private var resizeMode: String = "contain"
  private var subtitleDelayMs = 0.0

  private val decoderGate = MpvDecoderFallbackGate()
  private var selectedAudioTrack = TrackChoice.language(null)
  private var selectedTextTrack = TrackChoice.language(null)
  // The audio + subtitle tracks mpv reports, cached so selection by index maps onto
  // mpv's own track ids.
  private var audioTrackCache: List<MpvTrack> = emptyList()
  private var textTrackCache: List<MpvTrack> = emptyList()

  // Progress tick; runs while attached to the window.
  private val progressRunnable: Runnable =
      object : Runnable {
        override fun run() {
          sendProgressEvent()
          mainHandler.postDelayed(this, PROGRESS_INTERVAL_MS)
        }
      }

  private val byteMeter = ByteRateMeter()
  // Audio focus and headphone unplug follow mpv's pause; losing either for good pauses mpv.
  private val audioFocus =
      MpvAudioFocus(
          context,
          { p -> runCatching { mpvSurface?.mpv?.setPropertyBoolean("pause", p) } },
          { runCatching { mpvSurface?.mpv?.setPropertyBoolean("pause", true) } },
      )
  private val logThrottle = LogThrottle()

  init {
    // Instantiating the surface loads libmpv; a missing native library throws
    // UnsatisfiedLinkError (not an Exception), so catch Throwable and degrade to an
    // inert player area instead of crashing.
    try {
      mpvSurface = MpvSurfaceView(context)
    } catch (error: UnsatisfiedLinkError) {
      mpvLibraryError = "libmpv UnsatisfiedLinkError: ${error.message}"
      Log.e(TAG, mpvLibraryError, error)
    } catch (error: Throwable) {
      mpvLibraryError =
          "libmpv load failed: " +
              generateSequence(error) { it.cause }
                  .joinToString(" → ") { "${it.javaClass.simpleName}: ${it.message}" }
      Log.e(TAG, mpvLibraryError, error)
    }
    setBackgroundColor(Color.BLACK)
    // Fill the host view; resize mode is applied through mpv properties in applyResizeMode.
    mpvSurface?.let { addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) }
  }

  // ---------------------------------------------------------------------------
  // Source
  // ---------------------------------------------------------------------------

  fun setSource(source: ReadableMap?) {
    if (source == null || !source.hasKey("uri") || source.isNull("uri")) return
    val nextUri = source.getString("uri") ?: return
    val nextHeaders = readStringMap(
      if (source.hasKey("headers") && !source.isNull("headers")) source.getMap("headers") else null,
    )
    // A bumped `reconnect` generation on the same source reopens it at the given
    // start position.
    val reconnect = if (source.hasKey("reconnect") && !source.isNull("reconnect")) {
      source.getDouble("reconnect").toInt()
    } else {
      0
    }
    if (nextUri == sourceUri && nextHeaders == sourceHeaders) {
      if (reconnect != 0 && reconnect != sourceReconnectSeq) {
        sourceReconnectSeq = reconnect
        val startSec = if (source.hasKey("startPositionSeconds") && !source.isNull("startPositionSeconds")) {
          source.getDouble("startPositionSeconds")
        } else {
          0.0
        }
        Log.i(TAG, "MPV reconnect: same link at ${startSec.toLong()}s")
        reconnectStartSec = startSec.takeIf { it > 0.0 }
        loadCurrentSource()
      }
      return
    }
    // Clears the previous source's subtitle before its sent marker is reset.
    sendTimedTextEvent(null)
    sourceReconnectSeq = reconnect
    reconnectStartSec = null
    sourceUri = nextUri
    sourceHeaders = nextHeaders
    loadedForCurrentSource = false
    liveForCurrentSource = false
    hasRenderedFrame = false
    errorSentForCurrentSource = false
    transientVideoWarningLogged = false
    hasPlaybackProgress = false
    byteMeter.reset()
    lastCacheSpeedAtMs = -1L
    lastProgressPositionMs = 0L
    currentPositionMsCache = 0L
    durationSecondsCache = 0.0
    lastProgressDurationSeconds = 0.0
    cacheDurationSecondsCache = 0.0
    bufferedPositionSecondsCache = 0.0
    lastSubtitleText = null
    assHeaderForTrack = null
    audioTrackCache = emptyList()
    textTrackCache = emptyList()
    loadCurrentSource()
  }

  fun setPaused(nextPaused: Boolean) {
    paused = nextPaused
    requestedPaused = nextPaused
    if (nextPaused) audioFocus.onUserPaused()
    if (!initialized) return
    runCatching { mpvSurface?.mpv?.setPropertyBoolean("pause", nextPaused) }
  }

  fun setRate(nextRate: Float) {
    rate = nextRate.coerceIn(0.25f, 3.0f)
    if (!initialized) return
    runCatching { mpvSurface?.mpv?.setPropertyDouble("speed", rate.toDouble()) }
  }

  fun setResizeMode(mode: String?) {
    resizeMode = mode ?: "contain"
    applyResizeMode()
  }

  fun setAudioPassthrough(enabled: Boolean) {
    audioPassthrough = enabled
    applyAudioPassthrough()
  }

  fun setNightMode(on: Boolean) {
    nightModeOn = on
    applyNightMode()
  }

  fun setStereoDownmix(on: Boolean) {
    stereoDownmixOn = on
    applyAudioPassthrough()
    applyNightMode()
  }

  // Log what audio mpv actually opened (`audio-out-params` names a spdif format when
  // passthrough engaged) and report whether the output is bitstreamed.
  private fun reportAudioOutput() {
    val core = mpvSurface?.mpv ?: return
    val audioParams = runCatching { core.getPropertyString("audio-params") }.getOrNull()
    val audioOutParams = runCatching { core.getPropertyString("audio-out-params") }.getOrNull()
    val af = runCatching { core.getPropertyString("af") }.getOrNull()
    Log.i(TAG, "audio audio-params=$audioParams audio-out-params=$audioOutParams af=$af")
    val format = runCatching { core.getPropertyString("audio-out-params/format") }.getOrNull().orEmpty()
    sendEvent(
        "onAudioOutput",
        Arguments.createMap().apply { putBoolean("bitstream", format.startsWith("spdif")) },
    )
  }

  // Applies the night-mode audio filter chain built by NightModeCurve.
  private fun applyNightMode() {
    if (!initialized) return
    val core = mpvSurface?.mpv ?: return
    runCatching { core.setPropertyString("af", NightModeCurve.mpvAfFor(nightModeOn, stereoDownmixOn)) }
        .onFailure { Log.w(TAG, "night mode af failed: ${it.message}") }
    Log.i(
        TAG,
        "night mode ${if (nightModeOn) "on" else "off"} af=${NightModeCurve.mpvAfFor(nightModeOn, stereoDownmixOn)}",
    )
  }

  fun setSelectedAudioTrack(track: ReadableMap?) {
    selectedAudioTrack = parseTrackChoice(track, "language")
    applyTrackSelection()
  }

  fun setSelectedTextTrack(track: ReadableMap?) {
    selectedTextTrack = parseTrackChoice(track, "language")
    applyTrackSelection()
  }

  // Subtitle delay in milliseconds, clamped; non-finite input resets it to 0.
  fun setSubtitleDelayMs(delayMs: Double) {
    subtitleDelayMs =
        if (delayMs.isFinite()) delayMs.coerceIn(-MAX_SUBTITLE_DELAY_MS, MAX_SUBTITLE_DELAY_MS) else 0.0
    applySubtitleDelay()
  }

  private fun applySubtitleDelay() {
    if (!initialized) return
    runCatching {
      mpvSurface?.mpv?.setPropertyDouble("sub-delay", subtitleDelayMs / 1000.0)
    }
  }

  fun seekToSeconds(seconds: Double, exact: Boolean = false) {
    val oldPositionMs = currentPositionMs().coerceAtLeast(0L)
    val nextPositionMs = (seconds.coerceAtLeast(0.0) * 1000.0).toLong()
    cacheDurationSecondsCache = 0.0
    bufferedPositionSecondsCache = seconds.coerceAtLeast(0.0)
    hasRenderedFrame = false
    if (initialized) {
      runCatching {
        mpvSurface?.mpv?.command(
            "seek",
            seconds.coerceAtLeast(0.0).toString(),
            if (exact) "absolute+exact" else "absolute+keyframes",
        )
      }
    }
    sendSeekEvent(oldPositionMs, nextPositionMs)
  }

  fun seekToLive() {
    if (!initialized || !liveForCurrentSource) return

    val oldPositionMs = currentPositionMs().coerceAtLeast(0L)
    Log.i(TAG, "MPV go live: reopen")
    loadCurrentSource()
    sendSeekEvent(oldPositionMs, oldPositionMs)
  }

  // No-op: mpv's cache is sized in applyOptions.
  fun setBufferConfig(config: ReadableMap?) {
    // Intentionally empty.
  }

  // Lifecycle teardown: stop the poll, unhook the observers and destroy this view's
  // mpv core.
  fun release() {
    released = true
    mainHandler.removeCallbacks(progressRunnable)
    audioFocus.release()
    val core = mpvSurface?.mpv
    // The observers are removed as part of the native teardown, so callbacks landing
    // mid-destroy can't re-enter a core that is going away.
    val unhook: () -> Unit =
        if (observersAttached && core != null) {
          {
            runCatching { core.removeObserver(this) }
            runCatching { core.removeLogObserver(this) }
          }
        } else {
          {}
        }
    observersAttached = false
    mpvSurface?.onSurfaceReady = null
    if (initialized) {
      runCatching {
            mpvSurface?.releasePlayer(unhook)
          }
          .onFailure { Log.w(TAG, "Failed to destroy mpv cleanly: ${it.message}") }
      initialized = false
    }
    surfaceReady = false
    loadPendingSurface = false
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    mainHandler.removeCallbacks(progressRunnable)
    mainHandler.post(progressRunnable)
  }

  override fun onDetachedFromWindow() {
    mainHandler.removeCallbacks(progressRunnable)
    // A pending first-frame watchdog must not fire onError after the view left the screen.
    cancelFirstFrameWatchdog()
    super.onDetachedFromWindow()
  }

  // ---------------------------------------------------------------------------
  // MPV.EventObserver — property and lifecycle events from libmpv.
  // ---------------------------------------------------------------------------

  override fun eventProperty(property: String) {
    if (released) return
    when (property) {
      "track-list" -> {
        refreshTracks()
      }
      "sub-text" -> {
        sendTimedTextEvent(null)
      }
    }
  }

  override fun eventProperty(property: String, value: Long) {
    if (released) return
    when (property) {
      "time-pos" -> {
        if (value > 0) hasPlaybackProgress = true
        currentPositionMsCache = value.coerceAtLeast(0L) * 1000L
        refreshBufferedFromCachedDuration()
      }
      "cache-speed" -> {
        val nowMs = SystemClock.elapsedRealtime()
        // Bytes received since the previous sample, estimated from the reported rate.
        val intervalMs =
            if (lastCacheSpeedAtMs < 0L) 0L
            else (nowMs - lastCacheSpeedAtMs).coerceIn(0L, 2_000L)
        lastCacheSpeedAtMs = nowMs
        if (value > 0L) {
          byteMeter.add((value * intervalMs / 1_000L).coerceAtLeast(1L), nowMs)
        }
        if (value > 0L && nowMs - lastBytesEventAtMs >= 1_000L) {
          lastBytesEventAtMs = nowMs
          sendEvent(
              "onBandwidthUpdate",
              Arguments.createMap().apply { putDouble("bitrate", (value * 8L).toDouble()) },
          )
        }
      }
    }
  }

  override fun eventProperty(property: String, value: Double) {
    if (released) return
    when (property) {
      "demuxer-cache-duration" -> {
        cacheDurationSecondsCache = value.coerceAtLeast(0.0)
        refreshBufferedFromCachedDuration()
        publishBufferingState()
      }
      "time-pos" -> {
        if (value > 0.0) hasPlaybackProgress = true
        currentPositionMsCache = (value.coerceAtLeast(0.0) * 1000.0).toLong()
        refreshBufferedFromCachedDuration()
      }
      "duration" -> {
        durationSecondsCache = value.coerceAtLeast(0.0)
        bufferedPositionSecondsCache = clampBufferedSeconds(bufferedPositionSecondsCache)
        // The duration can arrive after the load event; re-check the live flag then.
        if (loadedForCurrentSource) {
          refreshLiveFlag()
        }
      }
      "demuxer-cache-time" -> {
        // The downloaded end of the cache, which can lie past gaps that
        // demuxer-cache-duration does not count.
        bufferedPositionSecondsCache = clampBufferedSeconds(value.coerceAtLeast(0.0))
        cacheDurationSecondsCache =
            (bufferedPositionSecondsCache - currentPositionMs() / 1000.0).coerceAtLeast(0.0)
      }
    }
  }

  override fun eventProperty(property: String, value: Boolean) {
    if (released) return
    when (property) {
      "paused-for-cache" -> {
        if (value) {
          val currentSeconds = currentPositionMs() / 1000L
          Log.w(
              TAG,
              "MPV paused-for-cache (rebuffering): bufferedAhead was " +
                  String.format("%.1f", cacheDurationSecondsCache) +
                  "s at pos=${currentSeconds}s",
          )
        }
        pausedForCache = value
        publishBufferingState()
      }
      "eof-reached" -> {
        if (value) {
          sendBufferEvent(isBuffering = false)
        }
      }
      "pause" -> {
        paused = value
        mainHandler.post { if (!released) audioFocus.onPauseChanged(value) }
      }
    }
  }

  override fun eventProperty(property: String, value: String) {
    if (released) return
    when (property) {
      "track-list" -> {
        refreshTracks()
      }
      "sub-text" -> {
        sendSubtitleText(value.takeIf { it.isNotBlank() })
      }
    }
  }

  override fun eventProperty(property: String, value: MPVNode) {
    if (released) return
    if (property != "track-list") return
    refreshTracks()
  }

  override fun event(eventId: Int, data: MPVNode) {
    if (released) return
    if (eventId == 6 /* MPV_EVENT_START_FILE */) {
      awaitingStartFile = false
      return
    }
    if (eventId == 7 /* MPV_EVENT_END_FILE */) {
      // The end-file of the source a loadfile just replaced.
      if (awaitingStartFile) {
        Log.i(TAG, "MPV end-file for the replaced source, ignored host=$sourceHost")
        return
      }
      val reason = runCatching { data.get("reason")?.asString()?.trim() }.getOrNull()
      if (reason.equals("redirect", ignoreCase = true)) {
        Log.i(TAG, "MPV end-file redirect (playlist expanded), waiting for its entry host=$sourceHost")
        return
      }
      sendBufferEvent(isBuffering = false)
      // An end-file before any load or progress is an open failure.
      if (!loadedForCurrentSource && !hasPlaybackProgress) {
        val endFileDetail = endFileDetail(data)
        endFileDetail?.let { Log.w(TAG, "MPV end-file before playback host=$sourceHost $it") }
        // The mpv end reason token, passed along only when it is a short lowercase word.
        val endReason =
            runCatching { data.get("reason")?.asString()?.trim()?.lowercase(Locale.US) }
                .getOrNull()
                ?.takeIf { it.matches(Regex("^[a-z]{1,12}$")) }
        // A held decoder failure explains the death better than the generic open failure.
        decoderGate.takeOnFailure()?.let { decode ->
          sendErrorEvent("MPV_ERROR", decode)
          return
        }
        sendErrorEvent(
            "MPV_END_FILE",
            "libmpv could not open this source" + (endFileDetail?.let { ": $it." } ?: "."),
            endReason = endReason,
        )
      }
      return
    }
    if (eventId == 8 /* MPV_EVENT_FILE_LOADED */) {
      sendBufferEvent(isBuffering = false)
      refreshTracks()
      Log.i(
          TAG,
          "MPV file-loaded host=$sourceHost audioTracks=${audioTrackCache.size} textTracks=${textTrackCache.size}",
      )
      sendLoadEventOnce()
      applyTrackSelection()
      applySubtitleDelay()
      return
    }
    if (eventId == 21 /* MPV_EVENT_PLAYBACK_RESTART */) {
      if (!hasRenderedFrame) {
        val voConfigured = safeGetBoolean("vo-configured") == true
        decoderGate.onPlaybackStart(voConfigured)?.let { decode ->
          Log.w(TAG, "MPV started with no picture after a decoder failure host=$sourceHost")
          sendErrorEvent("MPV_ERROR", decode)
        }
      }
      hasRenderedFrame = true
      lastProgressPositionMs = -1L
      cancelFirstFrameWatchdog()
      mainHandler.post { sendProgressEvent() }
      sendBufferEvent(isBuffering = false)
      Log.i(TAG, "MPV playback-restart host=$sourceHost positionMs=$currentPositionMsCache")
      reportAudioOutput()
      sendLoadEventOnce()
    }
  }

  // ---------------------------------------------------------------------------
  // MPV.LogObserver — forwards mpv warnings/errors and escalates fatal ones.
  // ---------------------------------------------------------------------------

  override fun logMessage(prefix: String, level: Int, text: String) {
    if (released) return
    // Redact URL credentials before anything reads the line.
    val trimmed = StreamUrlCredentials.redact(text.trim())
    if (trimmed.isBlank()) return
    val line = "$prefix $trimmed"
    val lower = line.lowercase(Locale.US)

    // Known noise that must not be reported as a playback failure; everything is
    // ignored while a source is being replaced.
    val noise =
        lower.contains("failed sending hook command") ||
            lower.contains("error accessing property") ||
            lower.contains("property unavailable") ||
            lower.contains("multiple dolby vision rpus found") ||
            lower.contains("invalid data found when processing input") ||
            lower.contains("timescale not set") ||
            awaitingStartFile
    if (noise) return

    val severity = if (level <= 20) "error" else "warn" // MPV_LOG_LEVEL_ERROR = 20
    sendLogLine(severity, prefix, trimmed)

    val playbackActive = loadedForCurrentSource || hasPlaybackProgress
    val voInitFault =
        lower.contains("missing surface pointer") ||
            lower.contains("surface and native_window are null") ||
            lower.contains("failed initializing any suitable gpu context") ||
            lower.contains("error opening/initializing the vo window")
    val decoderFatalFault =
        lower.contains("could not initialize video chain") ||
            lower.contains("failed to create hw uploader") ||
            lower.contains("cannot convert decoder/filter output") ||
            lower.contains("could not open codec") ||
            lower.contains("hardware decoder failed")

    // The decoder gate may hold a decoder failure until the load's outcome is known.
    if (decoderGate.hold(prefix, playbackActive, mpvAndroidHumanize(trimmed), decoderFatalFault)) {
      Log.w(TAG, "MPV decoder failure held until the outcome host=$sourceHost: $trimmed")
      return
    }

    if (playbackActive && (voInitFault || decoderFatalFault)) {
      // Once playback is running, video warnings are logged once and otherwise dropped.
      if (!transientVideoWarningLogged) {
        transientVideoWarningLogged = true
        Log.w(TAG, "Suppressing transient MPV video warning after playback started: $trimmed")
        return
      }
      return
    }

    val openFailureBeforePlayback =
        !hasPlaybackProgress &&
            !loadedForCurrentSource &&
            (lower.contains("failed to open") ||
                lower.contains("opening failed") ||
                lower.contains("error reading header") ||
                lower.contains("moov atom not found"))
    val playbackNetworkFailure =
        playbackActive &&
            prefix.lowercase(Locale.US).contains("stream") &&
            lower.contains("failed to open")

    val videoFailure = voInitFault || decoderFatalFault

    if (videoFailure || openFailureBeforePlayback || playbackNetworkFailure) {
      sendErrorEvent("MPV_ERROR", mpvAndroidHumanize(trimmed))
    } else if (level <= 20 /* ERROR */ && !loadedForCurrentSource) {
      // Error logged before the load completed.
      sendErrorEvent("MPV_ERROR", mpvAndroidHumanize(trimmed))
    }
  }

  // ---------------------------------------------------------------------------
  // MPV init + options
  // ---------------------------------------------------------------------------

  private fun ensureInitialized() {
    if (initialized) return
    val surface = mpvSurface ?: run {
      // No native core on this build/ABI: report it instead of failing silently.
      sendErrorEvent(
          "MPV_UNAVAILABLE",
          mpvLibraryError ?: "libmpv is not available on this device/ABI.",
      )
      return
    }
    runCatching {
          surface.onSurfaceReady = {
            surfaceReady = true
            if (initialized) flushPendingLoad()
          }
          surface.ensureInitialized()
          initialized = true
          surfaceReady = surface.isSurfaceReady
          attachObservers()
          observeMpvProperties()
          applyResizeMode()
          applyTrackSelection()
          if (surfaceReady) flushPendingLoad()
        }
        .onFailure { error ->
          Log.e(TAG, "MPV init failed: ${error.message}", error)
          sendErrorEvent("MPV_INIT_FAILED", error.message ?: "libmpv initialization failed.")
        }
  }

  private fun attachObservers() {
    if (observersAttached) return
    val core = mpvSurface?.mpv ?: return
    core.addObserver(this)
    core.addLogObserver(this)
    observersAttached = true
  }

  // Property formats: 0 = none (change only), 1 = string, 3 = flag, 4 = int64, 5 = double.
  private fun observeMpvProperties() {
    val core = mpvSurface?.mpv ?: return
    runCatching { core.observeProperty("pause", 3) }
    runCatching { core.observeProperty("time-pos", 5) }
    runCatching { core.observeProperty("duration", 5) }
    runCatching { core.observeProperty("demuxer-cache-duration", 5) }
    runCatching { core.observeProperty("demuxer-cache-time", 5) }
    runCatching { core.observeProperty("eof-reached", 3) }
    runCatching { core.observeProperty("paused-for-cache", 3) }
    runCatching { core.observeProperty("sub-text", 1) }
    runCatching { core.observeProperty("cache-speed", 4) }
    runCatching { core.observeProperty("track-list", 0) }
  }

  // ---------------------------------------------------------------------------
  // Load
  // ---------------------------------------------------------------------------

  // Loads the current source URI; mpv replaces the file in place without destroying the core.
  private fun loadCurrentSource() {
    val uri = sourceUri ?: return
    ensureInitialized()
    if (!initialized) return

    loadedForCurrentSource = false
    liveForCurrentSource = false
    hasRenderedFrame = false
    errorSentForCurrentSource = false
    decoderGate.reset()
    armFirstFrameWatchdog()
    transientVideoWarningLogged = false
    hasPlaybackProgress = false
    lastProgressPositionMs = 0L
    currentPositionMsCache = 0L
    durationSecondsCache = 0.0
    lastProgressDurationSeconds = 0.0
    cacheDurationSecondsCache = 0.0
    bufferedPositionSecondsCache = 0.0
    audioTrackCache = emptyList()
    textTrackCache = emptyList()
    sendBufferEvent(isBuffering = true)
    sendTimedTextEvent(null)

    val host = sourceHost
    val headerKeys = sourceHeaders.keys.filterNot { it.equals("User-Agent", ignoreCase = true) }
    Log.i(TAG, "MPV load start host=$host headerKeys=$headerKeys")

    // The Surface is created asynchronously after attach; defer the loadfile until
    // onSurfaceReady reports it.
    if (!surfaceReady) {
      loadPendingSurface = true
      Log.i(TAG, "MPV deferring loadfile until surface is attached host=$sourceHost")
      return
    }
    executeLoad(uri)
  }

  // Replays the deferred load once the Surface exists.
  private fun flushPendingLoad() {
    if (!loadPendingSurface) return
    loadPendingSurface = false
    val uri = sourceUri ?: return
    executeLoad(uri)
  }

  private fun executeLoad(uri: String) {
    val headers = sourceHeaders
    // The reconnect start position applies to this load only.
    val startSec = reconnectStartSec.also { reconnectStartSec = null }
    mpvSurface?.onCore { core ->
      if (released) return@onCore
      applyStreamHeaders(headers)
      applyAudioPassthrough()
      applyNightMode()
      applyTrackLanguageOptions()
      runCatching { core.setOptionString("start", startSec?.let { String.format(Locale.US, "%.3f", it) } ?: "none") }
      awaitingStartFile = true
      runCatching {
            core.command("loadfile", uri, "replace")
            // Re-assert the requested pause and speed after the source swap.
            core.setPropertyBoolean("pause", requestedPaused)
            core.setPropertyDouble("speed", rate.toDouble())
          }
          .onFailure { e ->
            mainHandler.post {
              awaitingStartFile = false
              sendErrorEvent("MPV_LOAD_FAILED", e.message ?: "libmpv could not load this source.")
            }
          }
    }
  }

  // Stream headers → mpv's built-in user-agent / referrer options, with the remaining
  // headers passed as http-header-fields.
  private fun applyStreamHeaders(headers: Map<String, String>) {
    if (!initialized) return

    val requestHeaders = buildMpvRequestHeaders(headers)
    val userAgent = requestHeaders.entries.firstOrNull { it.key.equals("user-agent", ignoreCase = true) }?.value
    val referrer =
        requestHeaders.entries.firstOrNull {
          it.key.equals("referer", ignoreCase = true) || it.key.equals("referrer", ignoreCase = true)
        }?.value
    val extraHeaders =
        requestHeaders.filterKeys { key ->
          !key.equals("user-agent", ignoreCase = true) &&
              !key.equals("referer", ignoreCase = true) &&
              !key.equals("referrer", ignoreCase = true)
        }
    val headerFields =
        extraHeaders.entries.joinToString(",") { (key, value) ->
          "${escapeHeader(key)}: ${escapeHeader(value)}"
        }

    runCatching {
      mpvSurface?.mpv?.setOptionString("user-agent", userAgent ?: DEFAULT_USER_AGENT)
      mpvSurface?.mpv?.setOptionString("referrer", referrer ?: "")
      if (headerFields.isEmpty()) {
        mpvSurface?.mpv?.command("change-list", "http-header-fields", "clr", "")
      } else {
        mpvSurface?.mpv?.setOptionString("http-header-fields", headerFields)
      }
    }
  }

  // No headers → the default browser headers; headers without a User-Agent get the
  // defaults merged underneath them.
  private fun buildMpvRequestHeaders(headers: Map<String, String>): Map<String, String> {
    if (headers.isEmpty()) {
      return DEFAULT_STREAM_HEADERS
    }
    if (headers.keys.any { it.equals("user-agent", ignoreCase = true) }) {
      return headers
    }
    val merged = LinkedHashMap<String, String>()
    merged.putAll(DEFAULT_STREAM_HEADERS)
    merged.putAll(headers)
    return merged
  }

  // Audio passthrough (bitstreaming) requested by JS.
  private var audioPassthrough = false

  private fun applyAudioPassthrough() {
    if (!initialized) return
    val core = mpvSurface?.mpv ?: return
    // A stereo downmix decodes locally and wins over passthrough.
    if (stereoDownmixOn) {
      runCatching { core.setOptionString("audio-spdif", "") }
      runCatching { core.setOptionString("audio-channels", "stereo") }
      return
    }
    runCatching { core.setOptionString("audio-channels", "auto-safe") } // mpv's default layout
    if (audioPassthrough) {
      runCatching { core.setOptionString("audio-spdif", "ac3,eac3,dts,dts-hd,truehd") }
    } else {
      runCatching { core.setOptionString("audio-spdif", "") }
    }
  }

  // cover crops via panscan, stretch drops the aspect ratio, contain letterboxes.
  private fun applyResizeMode() {
    if (!initialized) return
    runCatching {
      mpvSurface?.mpv?.setPropertyDouble("panscan", if (resizeMode == "cover") 1.0 else 0.0)
      mpvSurface?.mpv?.setPropertyString("keepaspect", if (resizeMode == "stretch") "no" else "yes")
      mpvSurface?.mpv?.setPropertyString("video-aspect-override", "no")
    }
  }

  // ---------------------------------------------------------------------------
  // Track selection
  // ---------------------------------------------------------------------------

  private fun applyTrackSelection() {
    if (!initialized) return
    applyAudioTrackSelection()
    applyTextTrackSelection()
  }

  // Preferred-language options, applied before each load.
  private fun applyTrackLanguageOptions() {
    if (!initialized) return
    selectedAudioTrack.value?.let { audio ->
      runCatching { mpvSurface?.mpv?.setOptionString("alang", audio) }
    }
    selectedTextTrack.value?.let { text ->
      runCatching { mpvSurface?.mpv?.setOptionString("slang", text) }
    }
  }

  private fun applyAudioTrackSelection() {
    when (selectedAudioTrack.type) {
      "index" ->
          selectedAudioTrack.index?.let { idx ->
            audioTrackCache.getOrNull(idx)?.let { track ->
              runCatching { mpvSurface?.mpv?.setPropertyInt("aid", track.mpvId) }
            }
          }
      "language" ->
          runCatching {
            selectedAudioTrack.value?.let { mpvSurface?.mpv?.setOptionString("alang", it) }
            mpvSurface?.mpv?.setPropertyString("aid", "auto")
          }
    }
  }

  // `disabled` hides subtitles; `index` maps to mpv's sid; `language` lets mpv pick.
  // sub-visibility is on only for bitmap subtitles.
  private fun applyTextTrackSelection() {
    when (selectedTextTrack.type) {
      "disabled" ->
          runCatching {
            mpvSurface?.mpv?.setPropertyString("sid", "no")
            mpvSurface?.mpv?.setPropertyBoolean("sub-visibility", false)
          }
      "index" ->
          selectedTextTrack.index?.let { idx ->
            textTrackCache.getOrNull(idx)?.let { track ->
              runCatching {
                mpvSurface?.mpv?.setPropertyInt("sid", track.mpvId)
                mpvSurface?.mpv?.setPropertyBoolean("sub-visibility", track.isImageSub)
              }
            }
          }
      "language" ->
          runCatching {
            selectedTextTrack.value?.let { mpvSurface?.mpv?.setOptionString("slang", it) }
            mpvSurface?.mpv?.setPropertyString("sid", "auto")
            val img = textTrackCache.firstOrNull { it.selected }?.isImageSub ?: false
            mpvSurface?.mpv?.setPropertyBoolean("sub-visibility", img)
          }
    }
  }

  // Snapshot mpv's track-list into the audio/text caches.
  private fun refreshTracks() {
    if (!initialized) return
    val count = safeGetInt("track-list/count") ?: 0
    val audio = mutableListOf<MpvTrack>()
    val text = mutableListOf<MpvTrack>()
    for (i in 0 until count) {
      val type = safeGetString("track-list/$i/type") ?: continue
      if (type != "audio" && type != "sub") continue
      val mpvId = safeGetInt("track-list/$i/id") ?: continue
      val bucket = if (type == "audio") audio else text
      val index = bucket.size
      val language = safeGetString("track-list/$i/lang").orEmpty()
      val title = safeGetString("track-list/$i/title")?.takeIf { it.isNotBlank() }
      val selected = safeGetBoolean("track-list/$i/selected") ?: false
      val external = safeGetBoolean("track-list/$i/external") ?: false
      val codec = safeGetString("track-list/$i/codec").orEmpty().lowercase(Locale.ROOT)
      val isForced = safeGetBoolean("track-list/$i/forced") ?: false
      val isDefault = safeGetBoolean("track-list/$i/default") ?: false
      val isHearingImpaired = safeGetBoolean("track-list/$i/hearing-impaired") ?: false
      val framesTag = if (type == "sub") mpvTag(i, "NUMBER_OF_FRAMES") else null
      val durationTag = if (type == "sub") mpvTag(i, "DURATION") else null
      val srcId = if (type == "sub") safeGetInt("track-list/$i/src-id") else null
      bucket.add(MpvTrack(index, mpvId, language, title, selected, external, codec, isForced, isDefault, isHearingImpaired, framesTag, durationTag, srcId))
    }
    audioTrackCache = audio
    textTrackCache = text
    sendTrackEvents()
  }

  // A track's metadata tag, falling back to its `-eng` variant.
  private fun mpvTag(trackIndex: Int, key: String): String? =
      safeGetString("track-list/$trackIndex/metadata/by-key/$key")?.takeIf { it.isNotBlank() }
          ?: safeGetString("track-list/$trackIndex/metadata/by-key/$key-eng")?.takeIf { it.isNotBlank() }

  // A network HLS/DASH source that is only partially seekable (or not seekable) is
  // treated as live. Once live, the flag stays set for the source.
  private fun refreshLiveFlag(): Boolean {
    if (liveForCurrentSource) {
      return true
    }
    val demuxer = safeGetString("file-format") ?: return false
    val demuxerName = demuxer.lowercase(Locale.US)
    if (!demuxerName.contains("hls") && !demuxerName.contains("dash")) {
      return false
    }
    val notViaNetwork = safeGetBoolean("demuxer-via-network") == false
    val limitedSeek = safeGetBoolean("partially-seekable") == true || safeGetBoolean("seekable") == false
    liveForCurrentSource = !notViaNetwork && limitedSeek
    return liveForCurrentSource
  }

  // ---------------------------------------------------------------------------
  // Events → JS
  // ---------------------------------------------------------------------------

  private fun sendLoadEventOnce() {
    if (loadedForCurrentSource) return
    loadedForCurrentSource = true
    errorSentForCurrentSource = false

    val live = refreshLiveFlag()
    val payload = Arguments.createMap()
    payload.putDouble("duration", durationSeconds())
    payload.putDouble("currentTime", currentPositionMs() / 1000.0)
    payload.putBoolean("isLive", live)
    val naturalSize = Arguments.createMap()
    val width = safeGetInt("width") ?: 0
    val height = safeGetInt("height") ?: 0
    naturalSize.putInt("width", width)
    naturalSize.putInt("height", height)
    naturalSize.putString("orientation", if (width >= height) "landscape" else "portrait")
    payload.putMap("naturalSize", naturalSize)
    sendEvent("onLoad", payload)
    sendChapters()
  }

  // The source's embedded chapters (at most 500), sent once at load.
  private fun sendChapters() {
    val count = (safeGetInt("chapter-list/count") ?: 0).coerceAtMost(500)
    if (count <= 0) return
    val chapters = Arguments.createArray()
    for (i in 0 until count) {
      val time = runCatching {
        if (initialized) mpvSurface?.mpv?.getPropertyDouble("chapter-list/$i/time") else null
      }.getOrNull() ?: continue
      chapters.pushMap(
          Arguments.createMap().apply {
            putString("title", safeGetString("chapter-list/$i/title") ?: "")
            putDouble("start", time)
          },
      )
    }
    if (chapters.size() > 0) {
      sendEvent("onChapters", Arguments.createMap().apply { putArray("chapters", chapters) })
    }
  }

  private fun sendProgressEvent() {
    if (id == NO_ID) return
    if (!initialized) return
    if (sourceUri == null) return
    if (!loadedForCurrentSource && !hasPlaybackProgress) return

    val positionMs = currentPositionMs().coerceAtLeast(0L)
    val durationSeconds = durationSeconds()
    // Skip the event only while paused with nothing changed.
    if (positionMs != lastProgressPositionMs || !paused || durationSeconds != lastProgressDurationSeconds) {
      lastProgressPositionMs = positionMs
      lastProgressDurationSeconds = durationSeconds
      val payload =
          Arguments.createMap().apply {
            putDouble("currentTime", positionMs / 1000.0)
            putDouble("playableDuration", bufferedPositionSeconds())
            putDouble("seekableDuration", durationSeconds())
            putBoolean("hasRenderedFrame", hasRenderedFrame)
            putBoolean("isLive", liveForCurrentSource)
            // Download rate over the byte meter's trailing window.
            val nowMs = SystemClock.elapsedRealtime()
            putDouble("dlBps", byteMeter.bytesPerSecond(nowMs).toDouble())
            byteMeter.lastByteAgoMs(nowMs)?.let { putDouble("lastByteAgoMs", it.toDouble()) }
          }
      sendEvent("onProgress", payload)
    }
  }

  // Buffering state from paused-for-cache and the cache ahead: never shown while
  // paused with enough buffered; once shown it stays until the cache is ready again.
  private fun publishBufferingState() {
    val ready = cacheDurationSecondsCache >= READY_BUFFER_SEC
    val wasBuffering = lastBufferingSent == true
    val desired =
        if (paused && ready) {
          false
        } else if (wasBuffering) {
          pausedForCache || !ready
        } else {
          pausedForCache
        }
    if (lastBufferingSent == desired) {
      return
    }
    lastBufferingSent = desired
    val cacheSeconds = String.format("%.1f", cacheDurationSecondsCache)
    Log.i(
        TAG,
        "MPV buffering=$desired (pausedForCache=$pausedForCache paused=$paused cacheAhead=${cacheSeconds}s)",
    )
    sendBufferEvent(desired)
  }

  private fun sendBufferEvent(isBuffering: Boolean) {
    val payload =
        Arguments.createMap().apply {
          putBoolean("isBuffering", isBuffering)
        }
    sendEvent("onBuffer", payload)
  }

  // Wall-clock cap on a source's first frame; reports an error if no frame arrives in time.
  private fun armFirstFrameWatchdog() {
    cancelFirstFrameWatchdog()
    val fire = Runnable {
      firstFrameWatchdog = null
      if (!hasRenderedFrame && !errorSentForCurrentSource) {
        Log.w(TAG, "MPV produced no frame within ${FIRST_FRAME_TIMEOUT_MS}ms host=$sourceHost")
        // A held decoder failure is reported in place of the generic message.
        decoderGate.takeOnFailure()?.let { decode ->
          sendErrorEvent("MPV_ERROR", decode)
          return@Runnable
        }
        sendErrorEvent(
            "MPV_NO_VIDEO",
            "This source did not start playing. Try a different one.",
        )
      }
    }
    firstFrameWatchdog = fire
    mainHandler.postDelayed(fire, FIRST_FRAME_TIMEOUT_MS)
  }

  private fun cancelFirstFrameWatchdog() {
    firstFrameWatchdog?.let { mainHandler.removeCallbacks(it) }
    firstFrameWatchdog = null
  }

  // Scrubbed, throttled mpv log line for JS (onPlayerLog).
  private fun sendLogLine(level: String, module: String, raw: String) {
    val safeLine = EvidenceScrub.scrub(raw).take(LOG_LINE_MAX_CHARS)
    if (safeLine.isEmpty()) return
    if (!logThrottle.admit("$module $safeLine", SystemClock.elapsedRealtime())) return
    val moduleName = module.lowercase(Locale.US).takeIf { Regex("^[a-z0-9_-]{1,16}$").matches(it) } ?: "mpv"
    val payload =
        Arguments.createMap().apply {
          putString("level", level)
          putString("source", moduleName)
          putString("text", safeLine)
        }
    sendEvent("onPlayerLog", payload)
  }

  // Sends at most one error per source.
  private fun sendErrorEvent(code: String, message: String, endReason: String? = null) {
    if (errorSentForCurrentSource) return
    errorSentForCurrentSource = true
    // Clear the spinner; a failed source produces no later event that would.
    sendBufferEvent(isBuffering = false)

    val payload =
        Arguments.createMap().apply {
          val payloadError =
              Arguments.createMap().apply {
                putString("errorString", message)
                putString("errorCode", code)
                putString("localizedDescription", message)
                putString("cause", "libmpv")
                if (endReason != null) putString("endReason", endReason)
              }
          putMap("error", payloadError)
        }
    sendEvent("onError", payload, requireInit = false /* can fire before the core is initialized */)
  }

  private fun sendTrackEvents() {
    val audioPayload = Arguments.createMap().apply { putArray("audioTracks", buildTrackArray(audioTrackCache)) }
    sendEvent("onAudioTracks", audioPayload)
    val textPayload = Arguments.createMap().apply { putArray("textTracks", buildTrackArray(textTrackCache)) }
    sendEvent("onTextTracks", textPayload)
  }

  private fun buildTrackArray(tracks: List<MpvTrack>): WritableArray {
    val array = Arguments.createArray()
    for (t in tracks) {
      array.pushMap(
          Arguments.createMap().apply {
            putInt("index", t.index)
            putString("language", t.language)
            putString("title", t.title ?: t.language.ifBlank { "Track ${t.index + 1}" })
            putBoolean("selected", t.selected)
            putBoolean("supported", true)
            putBoolean("isForced", t.isForced)
            putBoolean("isDefault", t.isDefault)
            putBoolean("isHearingImpaired", t.isHearingImpaired)
            putBoolean("isBitmap", t.isImageSub)
            t.framesTag?.let { putString("framesTag", it) }
            t.durationTag?.let { putString("durationTag", it) }
            t.srcId?.let { putInt("srcId", it) }
            putBoolean("external", t.external)
          },
      )
    }
    return array
  }

  // Forwards the current subtitle cue, with the full ASS line and the track's ASS
  // header when mpv provides them.
  private fun sendSubtitleText(text: String?) {
    if (text == null) {
      sendTimedTextEvent(null)
      return
    }
    val ass = safeGetString("sub-text/ass-full")?.takeIf { it.isNotBlank() }
    // The ASS header is constant per track, so it is cached against the selected sid.
    val sid = safeGetInt("sid")
    val cache = assHeaderForTrack
    val assHeader =
        if (cache != null && sid != null && cache.first == sid) {
          cache.second
        } else {
          (safeGetString("sub-ass-extradata")?.takeIf { it.isNotBlank() })
              .also { if (sid != null) assHeaderForTrack = sid to it }
        }
    sendTimedTextEvent(text, ass = ass, assHeader = assHeader)
  }

  private fun sendTimedTextEvent(text: String?, ass: String? = null, assHeader: String? = null) {
    if (text == lastSubtitleText && ass == lastSubtitleAss) return
    lastSubtitleText = text
    lastSubtitleAss = ass
    val payload =
        Arguments.createMap().apply {
          if (text == null) putNull("text") else putString("text", text)
          ass?.let { putString("ass", it) }
          if (ass != null && assHeader != null) {
            putString("assHeader", assHeader)
          }
        }
    sendEvent("onTimedText", payload)
  }

  private fun sendSeekEvent(oldMs: Long, newMs: Long) {
    val payload =
        Arguments.createMap().apply {
          putDouble("currentTime", oldMs / 1000.0)
          putDouble("seekTime", newMs / 1000.0)
        }
    sendEvent("onSeek", payload)
  }

  // Dispatches an event to JS; dropped while uninitialized unless the caller opts out.
  private fun sendEvent(eventName: String, payload: WritableMap, requireInit: Boolean = true) {
    if (id == NO_ID) return
    if (requireInit && !initialized) return
    UIManagerHelper.getEventDispatcherForReactTag(reactContext, id)?.dispatchEvent(
        MelroNorPlayerEvent(UIManagerHelper.getSurfaceId(this), id, eventName, payload),
    )
  }

  // ---------------------------------------------------------------------------
  // Cached positions and guarded mpv property reads
  // ---------------------------------------------------------------------------

  private fun currentPositionMs(): Long = currentPositionMsCache

  private fun durationSeconds(): Double {
    return durationSecondsCache.coerceAtLeast(0.0)
  }

  // Buffered position, floored at the playhead and capped at the duration.
  private fun bufferedPositionSeconds(): Double =
      clampBufferedSeconds(bufferedPositionSecondsCache.coerceAtLeast(currentPositionMsCache / 1000.0))

  private fun refreshBufferedFromCachedDuration() {
    if (cacheDurationSecondsCache <= 0.0) return
    val headSeconds = currentPositionMsCache / 1000.0 + cacheDurationSecondsCache
    bufferedPositionSecondsCache = clampBufferedSeconds(headSeconds)
  }

  private fun clampBufferedSeconds(value: Double): Double {
    val durationSeconds = durationSeconds()
    val currentSeconds = currentPositionMsCache / 1000.0
    val floored = value.coerceAtLeast(currentSeconds)
    return if (durationSeconds > 0.0) floored.coerceAtMost(durationSeconds) else floored
  }

  // A short, URL-free detail from the end-file node: `file_error`, else a `reason`
  // other than "error"/"eof".
  private fun endFileDetail(data: MPVNode): String? =
      runCatching {
            val fileError = stringField(data, "file_error")
            val reason = stringField(data, "reason")?.takeIf { it != "error" && it != "eof" }?.let { "reason $it" }
            fileError ?: reason
          }
          .getOrNull()

  // The source's host for logs, never the full URL.
  private val sourceHost: String
    get() =
        when {
          // Media-server auth travels in a header; such sources are logged generically.
          sourceHeaders.values.any { it.startsWith("MediaBrowser ") } -> "media-server"
          else ->
              runCatching { Uri.parse(sourceUri.orEmpty()).host }
                  .getOrElse { "unknown" } ?: "unknown"
        }

  private fun safeGetString(property: String): String? =
      runCatching { if (initialized) mpvSurface?.mpv?.getPropertyString(property) else null }
          .getOrNull()

  private fun safeGetInt(property: String): Int? =
      runCatching { if (initialized) mpvSurface?.mpv?.getPropertyInt(property) else null }.getOrNull()

  private fun safeGetBoolean(property: String): Boolean? =
      runCatching { if (initialized) mpvSurface?.mpv?.getPropertyBoolean(property) else null }
          .getOrNull()

  // A trimmed string field of the node, only when it is non-empty, at most 40
  // characters and contains no URL.
  private fun stringField(node: MPVNode, key: String): String? =
      node.get(key)?.asString()?.trim()?.takeIf {
        it.isNotEmpty() && it.length <= 40 && !it.contains("://")
      }

  // Maps an mpv/ffmpeg log line to a readable message. Server 5xx lines are checked
  // before the generic open failure that follows them.
  private fun mpvAndroidHumanize(line: String): String {
    val lower = line.lowercase(Locale.US)
    return when {
      lower.contains("http error 500") || lower.contains("internal server error") ->
        "Source server returned HTTP 500."
      lower.contains("http error 502") || lower.contains("bad gateway") ->
        "Source server returned HTTP 502 Bad Gateway."
      lower.contains("http error 503") || lower.contains("service unavailable") ->
        "Source server returned HTTP 503. Try again or pick another source."
      lower.contains("http error 504") || lower.contains("gateway timeout") ->
        "Source server returned HTTP 504 Gateway Timeout."
      lower.contains("failed to open") || lower.contains("opening failed") ->
        "This source could not be opened reliably by libmpv."
      lower.contains("missing surface pointer") || lower.contains("vo window") ->
        "libmpv could not attach the video output. Try again."
      lower.contains("surface and native_window") ->
        "libmpv could not attach the Android video surface."
      lower.contains("failed initializing any suitable gpu context") ->
        "libmpv could not initialize a compatible GPU context on this phone."
      lower.contains("could not initialize video chain") ||
        lower.contains("failed to create hw uploader") ||
        lower.contains("cannot convert decoder/filter output") ||
        lower.contains("could not open codec") ->
        "This phone's decoder failed for this stream."
      lower.contains("moov atom not found") || lower.contains("error reading header") ->
        "This video is missing valid stream metadata."
      else -> line
    }
  }

  private fun escapeHeader(value: String): String =
      value.replace("\\", "\\\\").replace(",", "\\,")

  private fun readStringMap(map: ReadableMap?): Map<String, String> {
    if (map == null) return emptyMap()
    val result = linkedMapOf<String, String>()
    val iterator = map.keySetIterator()
    while (iterator.hasNextKey()) {
      val key = iterator.nextKey()
      if (!map.isNull(key)) {
        // Numbers and booleans take their JS string form (5, 1.5, true); other values give "".
        result[key] = when (map.getType(key)) {
          ReadableType.String -> map.getString(key).orEmpty()
          ReadableType.Number -> map.getDouble(key).let { if (it % 1.0 == 0.0) it.toLong().toString() else it.toString() }
          ReadableType.Boolean -> map.getBoolean(key).toString()
          else -> ""
        }
      }
    }
    return result
  }

  private fun parseTrackChoice(track: ReadableMap?, fallbackType: String): TrackChoice {
    if (track == null || !track.hasKey("type") || track.isNull("type")) {
      return TrackChoice(type = fallbackType, value = null, index = null)
    }
    val type = track.getString("type") ?: fallbackType
    if (type == "disabled") return TrackChoice(type = "disabled", value = null, index = null)
    val value =
        if (track.hasKey("value") && !track.isNull("value")) {
          if (track.getType("value") == ReadableType.Number) track.getDouble("value").toInt().toString()
          else track.getString("value")
        } else {
          null
        }
    return TrackChoice(type = type, value = value, index = value?.toIntOrNull())
  }

  private class MelroNorPlayerEvent(
      surfaceId: Int,
      viewId: Int,
      private val reactEventName: String,
      private val eventData: WritableMap,
  ) : Event<MelroNorPlayerEvent>(surfaceId, viewId) {
    override fun getEventName(): String =
        if (reactEventName.startsWith("on") && reactEventName.length > 2) {
          "top" + reactEventName.substring(2)
        } else {
          reactEventName
        }

    override fun getEventData(): WritableMap = eventData

    override fun canCoalesce(): Boolean = false
  }

  // The mpv render surface. It owns this view's libmpv core; changing the source
  // swaps the file, never the core.
  inner class MpvSurfaceView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : BaseMPVView(ctx, attrs) {
    private var teardown = MpvTeardown()
    // The video track parked while the Surface is gone, restored when it returns.
    @Volatile
    private var parkedVid: String? = null

    var initialized = false
      private set

    var onSurfaceReady: (() -> Unit)? = null

    val isSurfaceReady: Boolean
      get() = initialized && holder?.surface?.isValid == true

    @Throws(IOException::class)
    fun ensureInitialized() {
      if (initialized) return
      Utils.copyAssets(context)
      val configDir = context.filesDir.path
      val cacheDir = context.cacheDir.path
      mpv = MPV(context, configDir, cacheDir)
      applyOptions()
      initialized = true

      val surface = holder?.surface
      if (surface?.isValid == true) {
        mpv?.attachSurface(surface)
        mpv?.setOptionString("force-window", "yes")
        mpv?.setPropertyString("vo", "gpu")
      }
      notifySurfaceReadyIfPossible()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
      super.surfaceCreated(holder)
      restoreVideoTrack()
      notifySurfaceReadyIfPossible()
    }

    private fun notifySurfaceReadyIfPossible() {
      if (isSurfaceReady) onSurfaceReady?.invoke()
    }

    // Parks the video track, drops the video output and detaches the Surface.
    private fun detachFrom(instance: MPV) {
      val current = runCatching { instance.getPropertyString("vid") }.getOrNull()
      if (current != null && current != "no") {
        parkedVid = current
        instance.setPropertyString("vid", "no")
      }
      instance.setPropertyString("vo", "null")
      instance.setPropertyString("force-window", "no")
      instance.detachSurface()
    }

    private fun restoreVideoTrack() {
      val vid = parkedVid ?: return
      parkedVid = null
      val instance = mpv ?: return
      runCatching { instance.setPropertyString("vid", vid) }.onFailure {
        Log.w(TAG, "Could not restore the video track: ${it.message}")
      }
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
      val instance = mpv
      if (initialized && instance != null) teardown.detachSurface { detachFrom(instance) }
    }

    // Runs the task against this instance's core through the teardown guard, and only
    // while that core is still current.
    fun onCore(block: (MPV) -> Unit) {
      val instance = mpv ?: return
      teardown.run { if (mpv === instance) block(instance) }
    }

    // Idempotent teardown, guarded by `initialized`.
    fun releasePlayer(unobserve: () -> Unit = {}) {
      if (!initialized) return
      val instance = mpv
      // Clear the core first so later callbacks find none.
      mpv = null
      initialized = false
      parkedVid = null
      if (instance != null) {
        teardown.release(
            { detachFrom(instance) },
            { instance.close() },
            unobserve,
        )
        teardown = MpvTeardown()
      }
    }

    private fun applyOptions() {
      val instance = mpv ?: return
      setVo("gpu")
      instance.setOptionString("gpu-context", "android")
      instance.setOptionString("opengl-es", "yes")
      instance.setOptionString("profile", "fast")
      instance.setOptionString("idle", "yes")

      val hwdecMode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        "mediacodec,mediacodec-copy"
      } else {
        "mediacodec-copy"
      }
      instance.setOptionString("hwdec", hwdecMode)
      instance.setOptionString("hwdec-codecs", "h264,hevc,mpeg4,mpeg2video,vp8,vp9,av1")
      instance.setOptionString("vd-lavc-film-grain", "cpu")

      instance.setOptionString("ao", "audiotrack,opensles")
      instance.setOptionString("audio-set-media-role", "yes")

      instance.setOptionString("softvol", "yes")
      instance.setOptionString("volume-max", "400")
      instance.setOptionString("audio-buffer", "1.0")
      instance.setOptionString("audio-pitch-correction", "yes")

      instance.setOptionString("sub-ass-override", "no")
      instance.setOptionString("sub-use-margins", "yes")
      instance.setOptionString("sub-ass-force-margins", "yes")
      instance.setOptionString("video-sync", "audio")

      // Aspect handling; applyResizeMode adjusts these at runtime.
      instance.setOptionString("keepaspect", "yes")
      instance.setOptionString("video-aspect-override", "no")

      instance.setOptionString("msg-level", "all=warn")
      // Server certificates are checked against the CA bundle that copyAssets puts in filesDir.
      instance.setOptionString("tls-verify", "yes")
      instance.setOptionString("tls-ca-file", "${context.filesDir.path}/cacert.pem")
      instance.setOptionString("network-timeout", "20")
      instance.setOptionString("stream-lavf-o", "multiple_requests=0,reconnect=1,reconnect_streamed=1,reconnect_on_network_error=1,reconnect_on_http_error=5xx,reconnect_delay_max=5")

      // Demuxer cache sized by device RAM.
      val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
      val memInfo = ActivityManager.MemoryInfo()
      activityManager.getMemoryInfo(memInfo)
      val totalRamMb = memInfo.totalMem / (1024L * 1024L)

      val demuxerBytes: Long
      val readaheadSec: Int
      if (activityManager.isLowRamDevice || totalRamMb < 3072L) {
        demuxerBytes = 64L * 1024 * 1024
        readaheadSec = 120
      } else if (totalRamMb < 6144L) {
        demuxerBytes = 192L * 1024 * 1024
        readaheadSec = 300
      } else {
        demuxerBytes = 256L * 1024 * 1024
        readaheadSec = 300
      }
      Log.i(
          TAG,
          "demuxer cache sized to ${demuxerBytes / (1024L * 1024L)}MB readahead=${readaheadSec}s (device RAM ~${totalRamMb}MB)",
      )
      instance.setOptionString("demuxer-max-bytes", demuxerBytes.toString())
      instance.setOptionString("demuxer-max-back-bytes", (demuxerBytes / 4).toString())
      instance.setOptionString("demuxer-readahead-secs", readaheadSec.toString())
      instance.setOptionString("cache", "yes")
      instance.setOptionString("cache-secs", readaheadSec.toString())
      instance.setOptionString("cache-pause-initial", "yes")
      instance.setOptionString("cache-pause-wait", "6")
      instance.setOptionString("demuxer-seekable-cache", "yes")
      instance.setOptionString("demuxer-lavf-probe-info", "auto")
      instance.setOptionString("stream-buffer-size", "1048576")
      instance.setOptionString("keep-open", "yes")
      instance.setOptionString("input-default-bindings", "yes")
      instance.setOptionString("ytdl", "no")
      instance.setOptionString("osc", "no")
      instance.setOptionString("osd-bar", "no")
      instance.setOptionString("audio-display", "no")
      instance.setOptionString("save-position-on-quit", "no")
    }
  }

  companion object {
    private const val TAG = "MelroNorMpvPlayerView"
    private const val DEFAULT_USER_AGENT =
        "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36"
    private const val PROGRESS_INTERVAL_MS = 500L
    // Seconds of cache ahead that count as ready.
    private const val READY_BUFFER_SEC = 2.0
    private const val FIRST_FRAME_TIMEOUT_MS = 45_000L
    private const val MAX_SUBTITLE_DELAY_MS = 60_000.0
    private const val LOG_LINE_MAX_CHARS = 160

    private val DEFAULT_STREAM_HEADERS: Map<String, String> = mapOf("User-Agent" to DEFAULT_USER_AGENT, "Accept-Language" to "en-US,en;q=0.9")
  }
}
