/*
 * Hosts a Media3 ExoPlayer inside a React Native view and turns props such as source, tracks,
 * rate, resize mode and Dolby Vision mode into player calls. Results go back to JS as
 * "top"-prefixed events. setSource records the source and resets per-source state.
 * loadCurrentSource then builds an OkHttp-backed, disk-cached data source chain and a DASH, HLS or
 * progressive media source, and prepares the player. Listener classes call the internal send*
 * methods, which all pass through sendEvent, while a self-repeating main-thread runnable emits
 * progress. State such as loadedForCurrentSource is shared with the HTTP interceptor and the retry
 * policy, and after release every setter and event is dropped.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.melronor.android.player

import android.app.ActivityManager
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.widget.FrameLayout

import androidx.annotation.OptIn
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.TransferListener
import androidx.media3.datasource.cache.CacheDataSink
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.dash.DashMediaSource
import androidx.media3.exoplayer.dash.DefaultDashChunkSource
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.ExtractorsFactory
import androidx.media3.extractor.metadata.Chapter
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.events.Event
import com.melronor.android.modules.PipController
import com.melronor.android.player.preview.PreviewHoldLoadControl

import java.io.File
import java.net.Inet4Address
import java.net.InetAddress
import java.util.Locale
import java.util.concurrent.TimeUnit

import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.internal.checkDuration
import okhttp3.internal.http.RealInterceptorChain

@OptIn(UnstableApi::class)
internal class MelroNorExoPlayerView(context: Context) : FrameLayout(context), PipController.Pausable {
  /**
   * The cast assumes the view is always created with a ReactContext, because every event is
   * dispatched through it.
   */
  private val reactContext = context as ReactContext
  internal val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Adaptive selection. init below sets its base parameters, and applyTrackSelection layers the
   * audio and text choices on top of them.
   */
  private val trackSelector = DefaultTrackSelector(context, AdaptiveTrackSelection.Factory())
  /**
   * One instance serves every request of this view. loadCurrentSource sets its scope before each
   * prepare, so the credential split out of the URI travels with the requests.
   */
  private val credentialInterceptor = StreamCredentialInterceptor()
  /**
   * Built during construction, which is why credentialInterceptor must be declared above it:
   * buildOkHttpClient adds that interceptor to the client.
   */
  private val okHttpClient = buildOkHttpClient()
  // HTTP/1.1-only variant of the playback client, used for media-server requests.
  private val mediaServerHttpClient by lazy {
    // newBuilder copies the base client's configuration and interceptors, so only the protocol
    // list differs.
    okHttpClient.newBuilder().protocols(listOf(Protocol.HTTP_1_1)).build()
  }
  /**
   * Feeds only network transfers into byteMeter. byteMeter is read when a callback fires, and
   * transfers start only from loadCurrentSource after construction, so its later declaration is
   * reached first.
   */
  private val byteMeterTransferListener = object : TransferListener {
    override fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}
    override fun onBytesTransferred(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean, bytesTransferred: Int) {
      if (isNetwork) byteMeter.add(bytesTransferred.toLong(), SystemClock.elapsedRealtime())
    }
    override fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}
    override fun onTransferInitializing(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}
  }
  /**
   * Holds timestamped byte counts. sendProgressEvent reads the rate and the age of the last byte
   * from it, and firstByteMs measures against sourceLoadStartedAtMs. setSource resets it for each
   * new source.
   */
  private val byteMeter = ByteRateMeter()
  private val logThrottle = LogThrottle()
  private var bufferLogTick = 0
  /**
   * Makes maybeFailUnsupportedTracks report at most one capability error per source. setSource
   * clears it.
   */
  private var capabilityErrorSentForCurrentSource = false
  /**
   * Set only after a non-empty chapter list has been sent. setSource clears it.
   */
  private var chaptersSent = false
  /**
   * When set, buildMediaItem uses it instead of sourceType as the format hint. setSource clears
   * it.
   */
  internal var formatOverride: String? = null
  /**
   * sendErrorEvent reports these facts in preference to lastLoadFacts.
   */
  internal var lastFailedLoadFacts: LoadFacts? = null
  internal var lastLoadFacts: LoadFacts? = null
  internal var lastProgressPositionMs = 0L
  /**
   * Volatile so a value written on another thread is visible here. Errors report it as rangeRetry.
   */
  @Volatile internal var lastRangeRetry: String? = null
  /**
   * Together with lastSubtitleTopText, this holds the last pair sent so sendTimedTextEvent can
   * skip repeats.
   */
  private var lastSubtitleText: String? = null
  private var lastSubtitleTopText: String? = null
  /**
   * Set on every load, including reconnects and reloads. sourceLoadStartedAtMs is set only when a
   * new source arrives.
   */
  internal var loadStartedAtMs = 0L
  /**
   * release sets this first. Public setters, sendEvent and releaseHeldCues check it and then do
   * nothing.
   */
  @Volatile private var released = false
  internal var styledTextSelected = false
  /**
   * Added to each held cue's time before it is shown. setSubtitleDelayMs keeps it between 0 and
   * 60,000 ms.
   */
  internal var subtitleDelayMs = 0L
  /**
   * The -1 sentinels here and below ensure the first progress event is never skipped as unchanged.
   */
  private var lastProgressBufferedMs = -1L
  private var lastProgressDlBps = -1L
  /**
   * Stays -1 until the first setSource, and until then firstByteMs returns null.
   */
  private var sourceLoadStartedAtMs = -1L
  private fun firstByteMs(): Long? =
    sourceLoadStartedAtMs.takeIf { it >= 0 }?.let { byteMeter.firstByteMs(it) }

  /**
   * Detected once from the device. effectiveDvDecision uses it whenever dvMode is "auto" or
   * unrecognised.
   */
  private val dvPolicy = DolbyVisionPolicy.detect(context)

  /**
   * "native", "strip_hdr10", "convert_dv81" and "strip_tonemap" force a decision, and any other
   * value defers to dvPolicy.
   */
  private var dvMode: String = "auto"

  /**
   * Shared TS and seeking settings. effectiveExtractorsFactory wraps them again on every
   * progressive load.
   */
  private val baseExtractorsFactory = buildBaseExtractorsFactory()
  private var sourceUri: String? = null
  internal var sourceType: String? = null
  private var sourceHeaders: Map<String, String> = emptyMap()
  private var sourceResponseHeaders: Map<String, String> = emptyMap()
  @Volatile internal var lastResponseContentType: String? = null
  /**
   * Read by the HTTP interceptor and the retry policy, hence volatile. setSource sets it to false.
   * It chooses the per-request read timeout and whether body timeouts go to readTightener.
   */
  @Volatile internal var loadedForCurrentSource = false
  /**
   * The start position for every load of the current source. reconnectAt overwrites it with the
   * resume position.
   */
  private var sourceStartMs: Long = 0L
  /**
   * The last reconnect number seen. setSource reloads the same source only when a new non-zero
   * number arrives.
   */
  private var sourceReconnectSeq: Int = 0
  private var sizeMode: String? = null
  private var fitForPip = false
  /**
   * Kept between 0.25 and 3.0. It also scales the wait between held-cue checks.
   */
  private var rate = 1.0f
  /**
   * Applied as playWhenReady on every load, so a reload keeps the paused state.
   */
  internal var paused = false
  internal var renderedFirstFrame = false
  internal val readTightener = PlaybackTimeouts.Tightener()
  /**
   * Flat text-track indices whose container cue times have already been sent for this source.
   */
  private val sentCueTimeTracks = HashSet<Int>()
  /**
   * Cues in time order waiting for their delayed show time. releaseHeldCues drains them, and a
   * delay change or release clears them.
   */
  internal val heldCues = ArrayDeque<HeldCue>()
  internal val heldCueRunnable = Runnable { releaseHeldCues() }
  /**
   * The default for both choices is "language" with no preferred value, which leaves the player's
   * default selection.
   */
  private var selectedAudioTrack = TrackChoice.language(null)
  private var selectedTextTrack = TrackChoice.language(null)
  /**
   * Reposts itself every PROGRESS_INTERVAL_MS (500 ms) until release or detach removes it.
   * onAttachedToWindow removes it before posting so only one loop ever runs.
   */
  private val progressRunnable = object : Runnable {
    override fun run() {
      sendProgressEvent()
      mainHandler.postDelayed(this, PROGRESS_INTERVAL_MS)
    }
  }
  private val playerListener = PlayerEventListener(this)
  internal val stereoDownmix = StereoDownmix()
  internal val nightMode = NightModeAudioProcessor()
  private val analyticsListener = AnalyticsEventListener(this, context)
  internal val player: ExoPlayer
  internal val playerView: PlayerView

  /**
   * Order matters here. The selector is configured before the player is built, the player is built
   * before the view binds to it, and the progress loop starts last.
   */
  init {
    PipController.registerPlayer(this)
    // Renderer capabilities are never exceeded, so a track the device cannot decode stays
    // unselected and maybeFailUnsupportedTracks can report it. Video constraints may be exceeded,
    // and adaptation may switch mime types or be non-seamless.
    trackSelector.setParameters(
      trackSelector.buildUponParameters()
        .setExceedRendererCapabilitiesIfNecessary(false)
        .setExceedVideoConstraintsIfNecessary(true)
        .setAllowVideoMixedMimeTypeAdaptiveness(true)
        .setAllowAudioMixedMimeTypeAdaptiveness(true)
        .setAllowVideoNonSeamlessAdaptiveness(true)
        .setAllowInvalidateSelectionsOnRendererCapabilitiesChange(true)
        // No video size cap.
        .clearVideoSizeConstraints()
    )

    // Extension decoders are preferred over platform ones, a failing decoder falls back to the
    // next candidate, and the codec selector adds the Dolby Vision fallback. Queueing to the
    // codecs is forced asynchronous.
    val renderersFactory = MelroNorRenderersFactory(context, this)
      .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
      .setEnableDecoderFallback(true)
      .setMediaCodecSelector(buildDolbyVisionToHevcSelector())
      .forceEnableMediaCodecAsynchronousQueueing()
    val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
    val isLowRam = am?.isLowRamDevice == true
    // maxMemory is the process heap ceiling. Together with the low-RAM flag it picks the load
    // control profile, and it also sizes the logged reserve.
    val mem = Runtime.getRuntime().maxMemory()
    val profile = buildMobileLoadControlProfile(mem, isLowRam)
    Log.i(
      TAG,
      "Exo load control target=${profile.targetBufferBytes / MB}MB " +
        "maxAhead=${profile.maxBufferMs / 1000}s " +
        "heap=${mem / MB}MB lowRam=$isLowRam prioritizeTime=false " +
        "reserve=${HeapGuardedLoadControl.reserveFor(mem) / MB}MB",
    )
    // Main parks its loading while the seek preview holds the one connection they share.
    val loadControl = PreviewHoldLoadControl(profile.toLoadControl())

    // The estimate starts at 20,000,000 bits per second until real measurements replace it.
    val bandwidthMeter = DefaultBandwidthMeter.Builder(context)
      .setInitialBitrateEstimate(20_000_000L)
      .build()
    // Int.MAX_VALUE keeps both stuck-playing detectors from firing. Passing true with the audio
    // attributes makes the player manage audio focus, and becoming-noisy handling pauses when
    // output turns noisy, for example when headphones are unplugged.
    player = ExoPlayer.Builder(context, renderersFactory)
      .setTrackSelector(trackSelector)
      .setLoadControl(loadControl)
      .setBandwidthMeter(bandwidthMeter)
      // Stuck-playing detectors off.
      .setStuckPlayingDetectionTimeoutMs(Int.MAX_VALUE)
      .setStuckPlayingNotEndingTimeoutMs(Int.MAX_VALUE)
      .setAudioAttributes(
        AudioAttributes.Builder()
          .setUsage(C.USAGE_MEDIA)
          .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
          .build(),
        true
      )
      .setHandleAudioBecomingNoisy(true)
      .build().apply { playWhenReady = !paused }
    player.addListener(playerListener)
    player.addAnalyticsListener(analyticsListener)

    // The built-in controller is off and the built-in subtitle view is hidden, because subtitles
    // reach JS through onTimedText instead. The shutter stays black until the first frame.
    playerView = PlayerView(context).apply {
      useController = false
      layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
      resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
      setShutterBackgroundColor(Color.BLACK)
      subtitleView?.visibility = GONE
      this.player = this@MelroNorExoPlayerView.player
    }
    addView(playerView)
    mainHandler.post(progressRunnable)
  }

  /**
   * True when any track in any of the groups is reported as supported on this device.
   */
  private fun List<Tracks.Group>.anySupportedTrack(): Boolean =
    any { group -> (0 until group.length).any { trackIndex -> group.isTrackSupported(trackIndex) } }

  /**
   * Matches on the Dolby Vision mime or on a codec string starting with dvh or dva, ignoring case.
   * For example, codecs "dvh1.08.06" gives true.
   */
  private fun List<Tracks.Group>.isDolbyVision(): Boolean =
    any { group ->
      (0 until group.length).any { trackIndex ->
        val format = group.getTrackFormat(trackIndex)
        format.sampleMimeType.equals(MimeTypes.VIDEO_DOLBY_VISION, ignoreCase = true) ||
          format.codecs?.startsWith("dvh", ignoreCase = true) == true ||
          format.codecs?.startsWith("dva", ignoreCase = true) == true
      }
    }

  /**
   * Measures and places playerView with exact specs at this view's current size. It does nothing
   * until the view has a positive width and height.
   */
  internal fun applyMeasureAndLayout() {
    val w = width
    val h = height
    if (w <= 0 || h <= 0) return
    playerView.measure(
      MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
      MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
    )
    playerView.layout(0, 0, w, h)
  }

  /**
   * fitForPip overrides the chosen mode with fit. "cover" crops to fill the view, "stretch"
   * distorts to fill it, and anything else, including null, fits. The layout is redone on a later
   * main-loop pass.
   */
  private fun applySizeMode() {
    val effectiveSizeMode = if (fitForPip) "fit" else sizeMode
    playerView.resizeMode = when (effectiveSizeMode) {
      "cover" -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
      "stretch" -> AspectRatioFrameLayout.RESIZE_MODE_FILL
      else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
    }
    mainHandler.post { applyMeasureAndLayout() }
  }

  /**
   * Starts from the current parameters so unrelated settings survive. Each type clears its old
   * overrides first so choices never stack. An "index" choice is resolved against the tracks known
   * at call time, and no override is added if that index is not found.
   */
  internal fun applyTrackSelection() {
    val parameters = player.trackSelectionParameters.buildUpon()
    when (selectedAudioTrack.type) {
      "language" -> {
        parameters.clearOverridesOfType(C.TRACK_TYPE_AUDIO)
        // A null value clears the preferred language, so the player falls back to its default
        // audio choice.
        parameters.setPreferredAudioLanguage(selectedAudioTrack.value)
      }
      "index" -> {
        parameters.clearOverridesOfType(C.TRACK_TYPE_AUDIO)
        parameters.setPreferredAudioLanguage(null)
        findTrackOverride(C.TRACK_TYPE_AUDIO, selectedAudioTrack.index)?.let {
          parameters.addOverride(it)
        }
      }
    }
    when (selectedTextTrack.type) {
      "language" -> {
        // Re-enables text, which a previous "disabled" choice may have turned off.
        parameters.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
        parameters.clearOverridesOfType(C.TRACK_TYPE_TEXT)
        parameters.setPreferredTextLanguage(selectedTextTrack.value)
      }
      "index" -> {
        parameters.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
        parameters.clearOverridesOfType(C.TRACK_TYPE_TEXT)
        parameters.setPreferredTextLanguage(null)
        findTrackOverride(C.TRACK_TYPE_TEXT, selectedTextTrack.index)?.let {
          parameters.addOverride(it)
        }
      }
      "disabled" -> {
        // Turns the text renderer off and sends a null timed-text event so the JS side clears any
        // shown subtitle.
        parameters.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
        parameters.clearOverridesOfType(C.TRACK_TYPE_TEXT)
        parameters.setPreferredTextLanguage(null)
        sendTimedTextEvent(null)
      }
    }
    // The new parameters apply first, and then the audio and text lists go back to JS.
    player.trackSelectionParameters = parameters.build()
    sendTrackEvents(player.currentTracks)
  }

  /**
   * The TS flags accept non-IDR keyframes, detect access units and enable HDMV DTS audio. The
   * timestamp search covers 282,000 bytes, which is 1,500 TS packets of 188 bytes.
   * Constant-bitrate seeking lets files without a seek index still be seeked.
   */
  private fun buildBaseExtractorsFactory(): DefaultExtractorsFactory {
    return DefaultExtractorsFactory()
      .setTsExtractorFlags(
        DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES or
          DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS or
          DefaultTsPayloadReaderFactory.FLAG_ENABLE_HDMV_DTS_AUDIO_STREAMS
      )
      .setTsExtractorTimestampSearchBytes(282_000)
      .setConstantBitrateSeekingEnabled(true)
  }

  /**
   * Reads go through the shared disk cache and fall back to upstream on misses, and new data is
   * written in 8 MiB fragments. After a cache error the request bypasses the cache instead of
   * failing. The application context is used because the cache outlives this view.
   */
  private fun buildDataSourceFactory(upstreamFactory: DataSource.Factory): DataSource.Factory {
    val context = context.applicationContext
    val cache = getExoCache(context)
    return CacheDataSource.Factory()
      .setCache(cache)
      .setUpstreamDataSourceFactory(upstreamFactory)
      .setCacheWriteDataSinkFactory(
        CacheDataSink.Factory()
          .setCache(cache)
          .setFragmentSize(CACHE_FRAGMENT_BYTES)
      )
      .setFlags(
        CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR
      )
  }

  private fun buildDolbyVisionToHevcSelector(): MediaCodecSelector {
    // Default decoder list; when no Dolby Vision decoder matches, fall back to DV
    // decoders enumerated without the profile check.
    return MediaCodecSelector { mimeType, requiresSecureDecoder, requiresTunnelingDecoder ->
      val direct =
        MediaCodecSelector.DEFAULT.getDecoderInfos(
          mimeType,
          requiresSecureDecoder,
          requiresTunnelingDecoder,
        )
      // Only an empty default list for the Dolby Vision mime triggers the fallback. Other mime
      // types and non-empty lists pass through unchanged.
      if (direct.isEmpty() && mimeType == MimeTypes.VIDEO_DOLBY_VISION) {
        DolbyVisionCodecFallback.findDvDecodersIgnoringProfile()
      } else {
        direct
      }
    }
  }

  /**
   * The content type comes from the item's mime type when set, otherwise from the URI. For
   * example, a path ending in ".m3u8" infers HLS. DASH and HLS manifests go straight upstream
   * while their segments use the cache. Everything else loads as progressive through the cache
   * with the Dolby Vision-aware extractors.
   */
  private fun buildMediaSource(upstreamFactory: DataSource.Factory, mediaItem: MediaItem): MediaSource {
    val cacheFactory = buildDataSourceFactory(upstreamFactory)
    val uri = mediaItem.localConfiguration?.uri
    val type = Util.inferContentTypeForUriAndMimeType(
      uri ?: android.net.Uri.EMPTY,
      mediaItem.localConfiguration?.mimeType
    )
    // The retry policy asks whether the current source has loaded yet.
    val retryPolicy = ConnectionRetryPolicy { loadedForCurrentSource }
    return when (type) {
      C.CONTENT_TYPE_DASH -> DashMediaSource.Factory(
        DefaultDashChunkSource.Factory(cacheFactory),
        upstreamFactory
      ).setLoadErrorHandlingPolicy(retryPolicy).createMediaSource(mediaItem)
      C.CONTENT_TYPE_HLS -> HlsMediaSource.Factory { dataType ->
        pickDataSource(upstreamFactory, cacheFactory, dataType)
      }.setLoadErrorHandlingPolicy(retryPolicy).createMediaSource(mediaItem)
      else -> DefaultMediaSourceFactory(cacheFactory, effectiveExtractorsFactory())
        .setLoadErrorHandlingPolicy(retryPolicy).createMediaSource(mediaItem)
    }
  }

  /**
   * "hls" and "dash" force the manifest mime type. Any other type leaves detection to
   * buildMediaSource.
   */
  private fun buildMediaItem(uri: String, type: String?): MediaItem {
    val builder = MediaItem.Builder().setUri(Uri.parse(uri))
    when (type) {
      "hls" -> builder.setMimeType(MimeTypes.APPLICATION_M3U8)
      "dash" -> builder.setMimeType(MimeTypes.APPLICATION_MPD)
    }
    return builder.build()
  }

  /**
   * Does nothing until a source is set. Each call builds a fresh data source chain and media
   * source, so header, format and Dolby Vision changes take effect. keepFirstFrame keeps
   * hasRenderedFrame true across a reconnect.
   */
  internal fun loadCurrentSource(keepFirstFrame: Boolean = false) {
    val userUri = sourceUri ?: return
    loadStartedAtMs = SystemClock.elapsedRealtime()
    // Cleared here so the summary logged by release covers only the latest load.
    DvConversionStats.reset()
    // The URI reaches Media3 credential-free; the credential scope goes to the
    // interceptor instead.
    val credential = StreamUrlCredentials.split(userUri)
    credentialInterceptor.scope = credential.scope
    val uri = credential.url
    val mediaItem = buildMediaItem(uri, formatOverride ?: sourceType)
    val upstreamFactory = buildUpstreamDataSourceFactory(sourceHeaders, sourceResponseHeaders)
    val mediaSource = buildMediaSource(upstreamFactory, mediaItem)
    if (!keepFirstFrame) renderedFirstFrame = false
    // A start of 0 uses the default position. A positive start such as 12,500 ms begins playback
    // there.
    if (sourceStartMs > 0L) player.setMediaSource(mediaSource, sourceStartMs)
    else player.setMediaSource(mediaSource)
    player.prepare()
    player.playWhenReady = !paused
  }

  /**
   * Interceptors run in the order they are added: redirect memo, then credential, then the timeout
   * interceptor below. Redirects are followed, including between http and https, and connection
   * failures are retried. Connect and write allow 15 s, and the 30 s read default is replaced per
   * request.
   */
  private fun buildOkHttpClient(): OkHttpClient {
    val builder = PlaybackHttpBase.client.newBuilder()
    builder.dns(IPv4FirstDns)
    builder.addInterceptor(StreamRedirectMemo())
    builder.addInterceptor(credentialInterceptor)
    builder.followRedirects(true)
    builder.followSslRedirects(true)
    builder.retryOnConnectionFailure(true)
    builder.connectTimeout(15, TimeUnit.SECONDS)
    builder.writeTimeout(15, TimeUnit.SECONDS)
    builder.readTimeout(30_000, TimeUnit.MILLISECONDS)
    builder.addInterceptor { chain ->
      val real = chain as RealInterceptorChain
      // Per-request read timeout, depending on whether the current source has loaded.
      val readMs = PlaybackTimeouts.readTimeoutMs(loadedForCurrentSource)
      // An application interceptor sees no exchange yet. A non-null exchange means this code is
      // running where a changed read timeout would not apply, so it fails loudly.
      if (real.exchange != null) {
        error("Timeouts can't be adjusted in a network interceptor")
      }
      // checkDuration validates the millisecond value, and the copied chain carries the new read
      // timeout into every later interceptor and the network call.
      val adjusted = real.copy(
        readTimeoutMillis = checkDuration("readTimeout", readMs.toLong(), TimeUnit.MILLISECONDS),
      )
      // The request continues through proceedWithRangeFallback, which records its outcome on this
      // view through RangeFallbackResult.
      val response = proceedWithRangeFallback(adjusted, real.request, RangeFallbackResult(this))
      // Until the source has loaded, each body's read timeout is handed to readTightener, which
      // setSource resets for the next source.
      if (!loadedForCurrentSource) {
        response.body?.let { body ->
          try {
            readTightener.track(body.source().timeout())
          } catch (_: Throwable) {
            // Best-effort: failing to track the timeout never fails the request.
          }
        }
      }
      response
    }
    return builder.build()
  }

  @JvmName("mediaServerClient")
  private fun getMediaServerHttpClient(): OkHttpClient = mediaServerHttpClient

  /**
   * Request headers are normalised with Range removed, while response-header overrides keep Range.
   * Any header value starting with "MediaBrowser " sends all traffic through the HTTP/1.1 client.
   * DefaultDataSource delegates network URIs to OkHttp and handles local schemes itself, and the
   * wrapper is added only when overrides exist.
   */
  private fun buildUpstreamDataSourceFactory(
    headers: Map<String, String>,
    responseHeaders: Map<String, String>
  ): DataSource.Factory {
    val requestHeaders = buildRequestHeaders(headers)
    val sanitizedResponseHeaders = sanitizeHeaders(responseHeaders, dropRange = false)
    val trafficClient =
      if (headers.values.any { it.startsWith("MediaBrowser ") }) getMediaServerHttpClient() else okHttpClient
    val upstreamFactory = OkHttpDataSource.Factory(trafficClient)
      .setUserAgent(requestHeaders["User-Agent"] ?: DEFAULT_USER_AGENT)
      .setDefaultRequestProperties(requestHeaders)
      .setTransferListener(byteMeterTransferListener)
    val defaultDatasourceFactory = DefaultDataSource.Factory(context, upstreamFactory)
    if (sanitizedResponseHeaders.isEmpty()) return defaultDatasourceFactory
    return ResponseHeaderOverridingDataSourceFactory(
      defaultDatasourceFactory,
      sanitizedResponseHeaders
    )
  }

  /**
   * Defaults go in first and the caller's headers after. For example, a caller "accept-language:
   * fr" removes the default Accept-Language entry and adds its own at the end. Range is always
   * dropped, because the data source sets its own range from each DataSpec.
   */
  private fun buildRequestHeaders(headers: Map<String, String>): Map<String, String> {
    val normalized = linkedMapOf<String, String>()
    putHeader(normalized, "User-Agent", DEFAULT_USER_AGENT, dropRange = true)
    putHeader(normalized, "Accept-Language", "en-US,en;q=0.9", dropRange = true)
    for ((key, value) in headers) {
      putHeader(normalized, key, value, dropRange = true)
    }
    return normalized
  }

  private fun sanitizeHeaders(headers: Map<String, String>, dropRange: Boolean): Map<String, String> {
    val normalized = linkedMapOf<String, String>()
    for ((key, value) in headers) {
      putHeader(normalized, key, value, dropRange = dropRange)
    }
    return normalized
  }

  /**
   * Keys and values are trimmed, and a blank key or value is skipped. Range is skipped only when
   * dropRange is true.
   */
  private fun putHeader(
    target: LinkedHashMap<String, String>,
    rawKey: String,
    rawValue: String,
    dropRange: Boolean
  ) {
    val key = rawKey.trim()
    val value = rawValue.trim()
    if (key.isEmpty()) return
    if (value.isEmpty()) return
    if (dropRange && key.equals("Range", ignoreCase = true)) return
    // Header names are case-insensitive: replace any existing spelling.
    target.keys.firstOrNull { it.equals(key, ignoreCase = true) }?.let(target::remove)
    target[key] = value
  }

  private fun pickDataSource(
    upstreamFactory: DataSource.Factory,
    cacheFactory: DataSource.Factory,
    dataType: Int
  ): DataSource {
    // Manifests bypass the cache.
    return when (dataType) {
      C.DATA_TYPE_MANIFEST -> upstreamFactory.createDataSource()
      else -> cacheFactory.createDataSource()
    }
  }

  /**
   * The flat index counts every track of the type across groups in order, including unsupported
   * ones. For example, audio groups of 2 and 1 tracks give indices 0, 1 and 2. findTrackOverride
   * and sendSubtitleCueTimes count the same way, so indices from JS map back. The title falls back
   * from label to language to "Track n", counted from 1.
   */
  private fun buildTrackArray(tracks: Tracks, trackType: Int): WritableArray {
    val array = Arguments.createArray()
    var flatIndex = 0
    for (group in tracks.groups) {
      if (group.type != trackType) continue
      for (trackIndex in 0 until group.length) {
        val format = group.getTrackFormat(trackIndex)
        val track = Arguments.createMap()
        track.putInt("index", flatIndex)
        track.putString("language", format.language ?: "")
        track.putString("title", format.label ?: format.language ?: "Track ${flatIndex + 1}")
        track.putBoolean("selected", group.isTrackSelected(trackIndex))
        track.putBoolean("supported", group.isTrackSupported(trackIndex))
        track.putBoolean("isForced", (format.selectionFlags and C.SELECTION_FLAG_FORCED) != 0)
        track.putBoolean("isDefault", (format.selectionFlags and C.SELECTION_FLAG_DEFAULT) != 0)
        // Hearing-impaired is taken from the role flag for tracks that describe music and sound.
        track.putBoolean("isHearingImpaired", (format.roleFlags and C.ROLE_FLAG_DESCRIBES_MUSIC_AND_SOUND) != 0)
        (format.sampleMimeType ?: format.codecs)?.let { track.putString("codec", it) }
        if (trackType == C.TRACK_TYPE_AUDIO) {
          if (format.channelCount > 0) track.putInt("channels", format.channelCount)
          // Only the E-AC-3 JOC mime type is flagged as Atmos.
          track.putBoolean("isAtmos", format.sampleMimeType.equals("audio/eac3-joc", ignoreCase = true))
          track.putBoolean("isCommentary", (format.roleFlags and C.ROLE_FLAG_COMMENTARY) != 0)
          track.putBoolean("isAudioDescription", (format.roleFlags and C.ROLE_FLAG_DESCRIBES_VIDEO) != 0)
        }
        track.putBoolean("isBitmap", isBitmapSubtitle(format.sampleMimeType, format.codecs))
        if (trackType == C.TRACK_TYPE_TEXT) {
          // Container stats exist only for text tracks. Each tag is added only when present.
          SubtitleContainerStats.find(format.metadata)?.let { stats ->
            stats.frames?.let { track.putString("framesTag", it) }
            stats.duration?.let { track.putString("durationTag", it) }
          }
          SubtitleContainerStats.cueCount(format.metadata)?.let { track.putInt("cueCount", it) }
        }
        array.pushMap(track)
        flatIndex++
      }
    }
    return array
  }

  /**
   * Returns null unless the code names a decoding failure, unsupported video or an unsupported
   * Dolby Vision profile, or the lowercased text mentions format_supported or
   * exceeds_capabilities. In those cases DecoderLimits turns the mime found in the text into a
   * device capability token.
   */
  private fun decoderCapFor(errorCode: String, text: String): String? {
    val lower = text.lowercase(Locale.ROOT)
    if (!errorCode.startsWith("ERROR_CODE_DECOD") &&
      errorCode != "EXO_UNSUPPORTED_VIDEO" &&
      errorCode != "EXO_UNSUPPORTED_DV_PROFILE" &&
      !lower.contains("format_supported") &&
      !lower.contains("exceeds_capabilities")
    ) {
      return null
    }
    return DecoderLimits.deviceCapToken(DecoderLimits.mimeFromMessage(lower))
  }

  // Short description of at most four tracks, for error reports.
  private fun describeTrackGroups(groups: List<Tracks.Group>): String {
    val descriptions = ArrayList<String>()
    for (group in groups) {
      for (trackIndex in 0 until group.length) {
        val format = group.getTrackFormat(trackIndex)
        val size = format.width.takeIf { it > 0 }?.let { "${it}x${format.height}" }
        val channels = format.channelCount.takeIf { it > 0 }?.let { "$it channels" }
        val sampleRate = format.sampleRate.takeIf { it > 0 }?.let { "${it}Hz" }
        // Joins whatever parts are known. For example, "video/avc", "avc1.64001f" and 1280x720
        // give "video/avc avc1.64001f 1280x720". With no parts the result is "unknown format".
        val description = listOfNotNull(format.sampleMimeType, format.codecs, size, channels, sampleRate)
          .joinToString(" ")
          .ifBlank { "unknown format" }
        descriptions.add(description)
        // Stops after the fourth description so error reports stay short.
        if (descriptions.size >= 4) return descriptions.joinToString("; ")
      }
    }
    return descriptions.joinToString("; ").ifBlank { "unknown format" }
  }

  /**
   * An explicit mode wins over the detected policy. "auto" and any unknown value use
   * dvPolicy.decision.
   */
  private fun effectiveDvDecision(): DolbyVisionPolicy.Decision = when (dvMode) {
    "native" -> DolbyVisionPolicy.Decision.NATIVE
    "strip_hdr10" -> DolbyVisionPolicy.Decision.STRIP_TO_HDR10
    "convert_dv81" -> DolbyVisionPolicy.Decision.CONVERT_TO_DV81
    "strip_tonemap" -> DolbyVisionPolicy.Decision.STRIP_AND_TONEMAP
    else -> dvPolicy.decision
  }

  /**
   * The MKV factory is always used. It is wrapped only when conversion, stripping, or stripping
   * profile 8 on a phone is needed. Because every progressive load calls this, a dvMode change
   * applies on the next reload.
   */
  private fun effectiveExtractorsFactory(): ExtractorsFactory {
    val decision = effectiveDvDecision()
    val mkvFactory = MkvDvExtractorsFactory(baseExtractorsFactory)
    val mode = when {
      decision == DolbyVisionPolicy.Decision.CONVERT_TO_DV81 -> DvHandlingMode.CONVERT
      decision.needsStripping -> DvHandlingMode.STRIP
      else -> null
    }
    val stripP8 = DolbyVisionPolicy.stripProfile8OnPhone(
      dvMode,
      decision,
      dvPolicy.displayHdr10,
      dvPolicy.displayHdr10Plus
    )
    if (mode == null && !stripP8) {
      Log.i(TAG, "DV: mode=$dvMode decision=$decision \u2192 native (base + MKV fork)")
      return mkvFactory
    }
    Log.i(TAG, "DV: mode=$dvMode decision=$decision \u2192 $mode wrapper stripP8=$stripP8")
    return DvStrippingExtractorsFactory(mkvFactory, mode, stripP8)
  }

  // Maps a flat index over all tracks of one type to a track override.
  private fun findTrackOverride(trackType: Int, flatIndex: Int?): TrackSelectionOverride? {
    // Null or negative indices give no override. Using the example above, flat index 2 over groups
    // of 2 and 1 tracks picks track 0 of the second group, and an index past the end gives null.
    if (flatIndex == null || flatIndex < 0) return null
    var index = 0
    for (group in player.currentTracks.groups) {
      if (group.type != trackType) continue
      for (trackIndex in 0 until group.length) {
        if (index == flatIndex) return TrackSelectionOverride(group.mediaTrackGroup, trackIndex)
        index++
      }
    }
    return null
  }

  private fun isBitmapSubtitle(mime: String?, codecs: String?): Boolean =
    isBitmapSubtitleToken(mime) || isBitmapSubtitleToken(codecs)

  /**
   * Uses only the part before ';', lowercased, and matches substrings. For example,
   * "application/pgs" gives true and null gives false.
   */
  private fun isBitmapSubtitleToken(value: String?): Boolean {
    val token = value?.substringBefore(';')?.trim()?.lowercase(Locale.ROOT) ?: return false
    return token.contains("pgs") ||
      token.contains("vobsub") ||
      token.contains("dvd_sub") ||
      token.contains("dvdsub") ||
      token.contains("dvbsub") ||
      token.contains("xsub") ||
      token.contains("microdvd") ||
      token.contains("application/x-subtitle")
  }

  // True when a selected text track is SSA/ASS.
  internal fun isStyledTextSelected(tracks: Tracks): Boolean {
    for (group in tracks.groups) {
      if (group.type != C.TRACK_TYPE_TEXT) continue
      for (trackIndex in 0 until group.length) {
        if (!group.isTrackSelected(trackIndex)) continue
        val format = group.getTrackFormat(trackIndex)
        // Mime and codecs are joined, so a missing codecs value appears as "null". For example,
        // "text/x-ssa null" still matches "ssa".
        val key = "${format.sampleMimeType} ${format.codecs}".lowercase(Locale.ROOT)
        if (key.contains("ssa") || key.contains("x-ass")) return true
      }
    }
    return false
  }

  /**
   * Video is checked on every call until an error has been sent, while audio is checked only
   * before the source has loaded. Having no groups of a type is not a failure, and a video error
   * returns before audio is checked.
   */
  internal fun maybeFailUnsupportedTracks(tracks: Tracks) {
    if (capabilityErrorSentForCurrentSource) return
    val videoGroups = tracks.groups.filter { it.type == C.TRACK_TYPE_VIDEO }
    if (videoGroups.isNotEmpty() && !videoGroups.anySupportedTrack()) {
      sendUnsupportedTrackError("video", videoGroups)
      return
    }
    if (loadedForCurrentSource) return
    val audioGroups = tracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }
    if (audioGroups.isNotEmpty() && !audioGroups.anySupportedTrack()) {
      sendUnsupportedTrackError("audio", audioGroups)
    }
  }

  /**
   * C.TIME_UNSET and negative values give 0.0. For example, 1,500 ms gives 1.5.
   */
  private fun msToSeconds(ms: Long): Double =
    if (ms == C.TIME_UNSET || ms < 0L) 0.0 else ms / 1000.0

  /**
   * A null choice or a missing type gives the default type with no value. {type: "index", value:
   * 3} gives value "3" and index 3. {type: "language", value: "en"} gives value "en" and a null
   * index.
   */
  private fun parseTrackChoice(track: ReadableMap?, defaultType: String): TrackChoice {
    if (track == null || !track.hasKey("type") || track.isNull("type")) {
      return TrackChoice(defaultType, null, null)
    }
    val type = track.getString("type") ?: defaultType
    if (type == "disabled") return TrackChoice("disabled", null, null)
    val value = if (track.hasKey("value") && !track.isNull("value")) {
      // Numbers are truncated to an integer string, so 2.7 becomes "2".
      if (track.getType("value") == ReadableType.Number) {
        track.getDouble("value").toInt().toString()
      } else {
        track.getString("value")
      }
    } else {
      null
    }
    return TrackChoice(type, value, value?.toIntOrNull())
  }

  /**
   * Null entries are skipped. Numbers and booleans are converted to their JS string form (5, 1.5,
   * true); other values give an empty string.
   */
  private fun readStringMap(map: ReadableMap?): Map<String, String> {
    if (map == null) return emptyMap()
    val result = linkedMapOf<String, String>()
    val iterator = map.keySetIterator()
    while (iterator.hasNextKey()) {
      val key = iterator.nextKey()
      if (map.isNull(key)) continue
      result[key] = when (map.getType(key)) {
        ReadableType.String -> map.getString(key).orEmpty()
        ReadableType.Number -> map.getDouble(key).let { if (it % 1.0 == 0.0) it.toLong().toString() else it.toString() }
        ReadableType.Boolean -> map.getBoolean(key).toString()
        else -> ""
      }
    }
    return result
  }

  /**
   * Stores the position as the new start, so later reloads of this source also begin there. It
   * then reloads the same link while keeping the rendered-first-frame flag.
   */
  private fun reconnectAt(positionMs: Long) {
    Log.i(
      TAG,
      "EXO reconnect: same link at ${positionMs}ms played=$loadedForCurrentSource " +
        "state=${player.playbackState} error=${player.playerError?.errorCodeName}"
    )
    sourceStartMs = positionMs
    loadCurrentSource(true)
  }

  // Emits held cues that are due and schedules the next check.
  internal fun releaseHeldCues() {
    // Stops the cue loop once the view has been released.
    if (released) return
    val positionMs = player.currentPosition
    while (heldCues.isNotEmpty()) {
      // A cue is due when its time plus the delay is at or before the position. For example, a cue
      // at 10,000 ms with a 500 ms delay shows once the position reaches 10,500 ms.
      if (heldCues.first().atMs + subtitleDelayMs > positionMs) break
      val cue = heldCues.removeFirst()
      sendTimedTextEvent(cue.bottom, cue.top)
    }
    val next = heldCues.firstOrNull() ?: return
    // The remaining time is divided by the rate. For example, a cue at 10,000 ms with a 500 ms
    // delay, a position of 10,200 ms and rate 2 gives 300 / 2 = 150 ms.
    val waitMs = ((next.atMs + subtitleDelayMs - positionMs).toFloat() / rate.coerceAtLeast(0.25f)).toLong()
    // The wait is kept between 10 and 250 ms, so the queue is checked at least every quarter
    // second even when seeks or rate changes shift timing.
    mainHandler.postDelayed(heldCueRunnable, waitMs.coerceIn(10L, 250L))
  }

  internal fun sendBandwidthEvent(bitrateEstimate: Long) {
    val event = Arguments.createMap()
    event.putDouble("bitrate", bitrateEstimate.toDouble())
    sendEvent("onBandwidthUpdate", event)
  }

  internal fun sendBufferEvent(isBuffering: Boolean) {
    val event = Arguments.createMap()
    event.putBoolean("isBuffering", isBuffering)
    sendEvent("onBuffer", event)
  }

  /**
   * Gathers chapter metadata from every track of every group and sends it once per source.
   */
  private fun sendChapters(tracks: Tracks) {
    if (chaptersSent) return
    val seenStarts = HashSet<Long>()
    val chapters = Arguments.createArray()
    for (group in tracks.groups) {
      for (trackIndex in 0 until group.length) {
        val metadata = group.getTrackFormat(trackIndex).metadata ?: continue
        for (entryIndex in 0 until metadata.length()) {
          val chapter = metadata.get(entryIndex) as? Chapter ?: continue
          // Skips hidden chapters, chapters without a start time, and a start already seen on
          // another track.
          if (chapter.isHidden || chapter.startTimeMs == C.TIME_UNSET || !seenStarts.add(chapter.startTimeMs)) {
            continue
          }
          val entry = Arguments.createMap()
          entry.putString("title", chapter.title?.value ?: "")
          entry.putDouble("start", chapter.startTimeMs / 1000.0)
          chapters.pushMap(entry)
        }
      }
    }
    // When nothing is found, chaptersSent stays false so a later track update can try again.
    if (chapters.size() == 0) return
    chaptersSent = true
    val event = Arguments.createMap()
    event.putArray("chapters", chapters)
    sendEvent("onChapters", event)
  }

  internal fun sendDecoderInitEvent(decoderName: String, initializationDurationMs: Long) {
    val event = Arguments.createMap()
    event.putString("decoder", decoderName)
    event.putDouble("initMs", initializationDurationMs.coerceAtLeast(0L).toDouble())
    sendEvent("onDecoderInit", event)
  }

  /**
   * Optional fields appear only when known. The HTTP facts come from the last failed load, falling
   * back to the last load.
   */
  private fun sendErrorEvent(
    errorCode: String,
    errorString: String,
    localizedDescription: String? = errorString,
    cause: String? = null,
    causeMessage: String? = null,
    throwable: PlaybackException? = null
  ) {
    val facts = lastFailedLoadFacts ?: lastLoadFacts
    val error = Arguments.createMap()
    error.putString("errorString", errorString)
    error.putString("errorCode", errorCode)
    error.putString("localizedDescription", localizedDescription)
    error.putString("cause", cause)
    error.putString("causeMessage", causeMessage)
    lastResponseContentType?.let { error.putString("contentType", it) }
    lastRangeRetry?.let { error.putString("rangeRetry", it) }
    if (throwable != null) {
      val chain = Arguments.createArray()
      for (name in CauseChain.names(throwable)) {
        chain.pushString(name)
      }
      error.putArray("causeChain", chain)
      error.putString("causeKind", CauseChain.kind(throwable, throwable.errorCode))
    }
    if (facts != null) {
      facts.status?.let { error.putInt("httpStatus", it) }
      facts.contentLength?.let { error.putDouble("contentLength", it.toDouble()) }
      facts.server?.let { error.putString("serverToken", it) }
      facts.bytesLoaded?.let { error.putDouble("bytesLoaded", it.toDouble()) }
      facts.loadMs?.let { error.putDouble("loadMs", it.toDouble()) }
      facts.dataType?.let { error.putString("dataType", it) }
      facts.body?.let { error.putString("bodySnippet", it) }
      facts.retryAfterSeconds?.let { error.putDouble("retryAfterS", it.toDouble()) }
    }
    firstByteMs()?.let { error.putDouble("firstByteMs", it.toDouble()) }
    // The capability check looks at the error string together with the cause message.
    decoderCapFor(errorCode, "$errorString ${causeMessage ?: ""}")?.let { error.putString("decoderCap", it) }
    if (throwable != null) {
      // First decoder-init failure within the first eight links of the cause chain.
      val decoderError = generateSequence<Throwable>(throwable) { it.cause }
        .take(8)
        .filterIsInstance<MediaCodecRenderer.DecoderInitializationException>()
        .firstOrNull()
      if (decoderError != null) {
        error.putString("failedDecoder", decoderError.codecInfo?.name ?: "none")
        decoderError.mimeType?.let { error.putString("failedMime", it) }
      }
    }
    val event = Arguments.createMap()
    event.putMap("error", error)
    sendEvent("onError", event)
  }

  /**
   * Fills the detailed overload from the exception: its code name, message, localized message, and
   * the cause's class name and message.
   */
  internal fun sendErrorEvent(error: PlaybackException) {
    sendErrorEvent(
      error.errorCodeName,
      error.message ?: "Playback failed",
      error.localizedMessage,
      error.cause?.javaClass?.name,
      error.cause?.message,
      error
    )
  }

  /**
   * Drops events until React assigns an id, which stays -1 before then, and after release.
   */
  internal fun sendEvent(name: String, event: WritableMap) {
    if (id == NO_ID || released) return
    UIManagerHelper.getEventDispatcherForReactTag(reactContext, id)
      ?.dispatchEvent(MelroNorPlayerEvent(UIManagerHelper.getSurfaceId(this), id, name, event))
  }

  /**
   * Reports duration and position in seconds, then the track lists.
   */
  internal fun sendLoadEvent() {
    val event = Arguments.createMap()
    event.putDouble("duration", msToSeconds(player.duration))
    event.putDouble("currentTime", msToSeconds(player.currentPosition))
    event.putBoolean("isLive", player.isCurrentMediaItemLive)
    val naturalSize = Arguments.createMap()
    naturalSize.putInt("width", player.videoSize.width)
    naturalSize.putInt("height", player.videoSize.height)
    // Equal sizes, including 0x0 before video is known, report landscape.
    naturalSize.putString(
      "orientation",
      if (player.videoSize.width >= player.videoSize.height) "landscape" else "portrait"
    )
    event.putMap("naturalSize", naturalSize)
    sendEvent("onLoad", event)
    sendTrackEvents(player.currentTracks)
  }

  /**
   * Scrubs the text, cuts it to 160 characters, and lets the throttle drop repeats before anything
   * is emitted.
   */
  internal fun sendLogLine(level: String, raw: String) {
    val text = EvidenceScrub.scrub(raw).take(160)
    if (text.isEmpty()) return
    if (!logThrottle.admit(text, SystemClock.elapsedRealtime())) return
    val event = Arguments.createMap()
    event.putString("level", level)
    event.putString("source", "exo")
    event.putString("text", text)
    sendEvent("onPlayerLog", event)
  }

  internal fun sendProgressEvent() {
    // Nothing is sent before an id exists or while the player is idle.
    if (id == NO_ID || player.playbackState == Player.STATE_IDLE) return
    val positionMs = player.currentPosition.coerceAtLeast(0L)
    val bufferedMs = player.bufferedPosition.coerceAtLeast(0L)
    val nowMs = SystemClock.elapsedRealtime()
    val dlBps = byteMeter.bytesPerSecond(nowMs)
    // Skip unchanged updates while not playing.
    if (positionMs == lastProgressPositionMs && bufferedMs == lastProgressBufferedMs &&
      dlBps == lastProgressDlBps && !player.isPlaying
    ) {
      return
    }
    // The remembered values feed the unchanged check on the next tick.
    lastProgressPositionMs = positionMs
    lastProgressBufferedMs = bufferedMs
    lastProgressDlBps = dlBps
    val event = Arguments.createMap()
    event.putDouble("currentTime", msToSeconds(positionMs))
    event.putDouble("playableDuration", msToSeconds(bufferedMs))
    event.putDouble("seekableDuration", msToSeconds(player.duration))
    event.putBoolean("isLive", player.isCurrentMediaItemLive)
    event.putBoolean("hasRenderedFrame", renderedFirstFrame)
    event.putDouble("dlBps", dlBps.toDouble())
    byteMeter.lastByteAgoMs(nowMs)?.let { event.putDouble("lastByteAgoMs", it.toDouble()) }
    firstByteMs()?.let { event.putDouble("firstByteMs", it.toDouble()) }
    sendEvent("onProgress", event)
  }

  internal fun sendSeekEvent(oldPositionMs: Long, targetMs: Long) {
    val event = Arguments.createMap()
    // currentTime is the position before the seek and seekTime is the target, both in seconds.
    event.putDouble("currentTime", msToSeconds(oldPositionMs))
    event.putDouble("seekTime", msToSeconds(targetMs))
    sendEvent("onSeek", event)
  }

  // Sends container cue times once per text track.
  private fun sendSubtitleCueTimes(tracks: Tracks) {
    val trackArray = Arguments.createArray()
    var flatIndex = 0
    for (group in tracks.groups) {
      if (group.type != C.TRACK_TYPE_TEXT) continue
      for (trackIndex in 0 until group.length) {
        val format = group.getTrackFormat(trackIndex)
        val times = SubtitleContainerStats.cueTimes(format.metadata)
        // add both tests and records the index, so each track's times go out once per source.
        // Tracks without times are not recorded.
        if (times != null && sentCueTimeTracks.add(flatIndex)) {
          val entry = Arguments.createMap()
          entry.putInt("index", flatIndex)
          val starts = Arguments.createArray()
          for (startMs in times.startsMs) {
            starts.pushInt(startMs)
          }
          entry.putArray("starts", starts)
          times.durationsMs?.let { durationsMs ->
            val durations = Arguments.createArray()
            for (durationMs in durationsMs) {
              durations.pushInt(durationMs)
            }
            entry.putArray("durations", durations)
          }
          trackArray.pushMap(entry)
        }
        // Every text track advances the index, with or without times, so indices match
        // buildTrackArray.
        flatIndex++
      }
    }
    if (trackArray.size() > 0) {
      val event = Arguments.createMap()
      event.putArray("tracks", trackArray)
      sendEvent("onSubtitleCueTimes", event)
    }
  }

  internal fun sendTimedTextEvent(text: String?, topText: String? = null) {
    // Repeats of the same bottom and top pair are skipped. Null is sent as an explicit null so the
    // JS side clears the line.
    if (text == lastSubtitleText && topText == lastSubtitleTopText) return
    lastSubtitleText = text
    lastSubtitleTopText = topText
    val event = Arguments.createMap()
    if (text == null) event.putNull("text") else event.putString("text", text)
    if (topText == null) event.putNull("topText") else event.putString("topText", topText)
    sendEvent("onTimedText", event)
  }

  /**
   * Sends audio and text lists, then cue times and chapters, which track what has already been
   * sent.
   */
  internal fun sendTrackEvents(tracks: Tracks) {
    val audioEvent = Arguments.createMap()
    audioEvent.putArray("audioTracks", buildTrackArray(tracks, C.TRACK_TYPE_AUDIO))
    sendEvent("onAudioTracks", audioEvent)
    val textEvent = Arguments.createMap()
    textEvent.putArray("textTracks", buildTrackArray(tracks, C.TRACK_TYPE_TEXT))
    sendEvent("onTextTracks", textEvent)
    sendSubtitleCueTimes(tracks)
    sendChapters(tracks)
  }

  private fun sendUnsupportedTrackError(trackType: String, groups: List<Tracks.Group>) {
    // The flag is set first so later track updates for this source send nothing more. A
    // buffering-false event precedes the error.
    capabilityErrorSentForCurrentSource = true
    sendBufferEvent(false)
    val errorCode = when {
      trackType == "video" && groups.isDolbyVision() -> "EXO_UNSUPPORTED_DV_PROFILE"
      trackType == "video" -> "EXO_UNSUPPORTED_VIDEO"
      else -> "EXO_UNSUPPORTED_AUDIO"
    }
    sendErrorEvent(
      errorCode,
      "ExoPlayer cannot decode the $trackType track on this device",
      "No supported $trackType track was found for this device",
      "androidx.media3.common.Tracks",
      describeTrackGroups(groups)
    )
  }

  /**
   * Missing or null optional fields fall back to null, empty maps, 0 or 0 ms.
   */
  fun setSource(source: ReadableMap?) {
    if (released) return
    if (source == null || !source.hasKey("uri") || source.isNull("uri")) return
    val nextUri = source.getString("uri") ?: return
    val nextType = if (source.hasKey("type") && !source.isNull("type")) source.getString("type") else null
    val nextHeaders = readStringMap(if (source.hasKey("headers") && !source.isNull("headers")) source.getMap("headers") else null)
    val nextResponseHeaders = readStringMap(if (source.hasKey("responseHeaders") && !source.isNull("responseHeaders")) source.getMap("responseHeaders") else null)
    val startMs = if (source.hasKey("startPositionSeconds") && !source.isNull("startPositionSeconds")) {
      // Seconds become milliseconds. For example, 12.5 becomes 12,500 ms, and negative values
      // become 0.
      val value = (source.getDouble("startPositionSeconds") * 1_000.0).toLong()
      if (value >= 0L) value else 0L
    } else {
      0L
    }
    val reconnectSeq = if (source.hasKey("reconnect") && !source.isNull("reconnect")) {
      source.getDouble("reconnect").toInt()
    } else {
      0
    }

    // Identity covers the URI, type and both header maps. A change to the start position alone
    // does not reload.
    val sameSource = nextUri == sourceUri && nextType == sourceType &&
      nextHeaders == sourceHeaders && nextResponseHeaders == sourceResponseHeaders
    // Same source with a new reconnect sequence: reload it at the given position.
    if (sameSource && reconnectSeq != 0 && reconnectSeq != sourceReconnectSeq) {
      // A reconnect of 0 never triggers this. For example, going from 1 to 2 reloads the same
      // source at startMs.
      sourceReconnectSeq = reconnectSeq
      reconnectAt(startMs)
      return
    }
    if (sameSource) return

    // Clears any subtitle still shown from the previous source, before its sent marker is reset,
    // and drops its held cues.
    sendTimedTextEvent(null)
    heldCues.clear()
    mainHandler.removeCallbacks(heldCueRunnable)
    // A new source resets all per-source state before the first load, so stale facts, meters,
    // flags and sent markers cannot carry over.
    sourceReconnectSeq = reconnectSeq
    sourceUri = nextUri
    sourceType = nextType
    sourceStartMs = startMs
    sourceHeaders = nextHeaders
    sourceResponseHeaders = nextResponseHeaders
    lastResponseContentType = null
    lastLoadFacts = null
    lastFailedLoadFacts = null
    lastRangeRetry = null
    formatOverride = null
    byteMeter.reset()
    sourceLoadStartedAtMs = SystemClock.elapsedRealtime()
    loadedForCurrentSource = false
    readTightener.reset()
    capabilityErrorSentForCurrentSource = false
    lastSubtitleText = null
    sentCueTimeTracks.clear()
    chaptersSent = false
    loadCurrentSource()
  }

  fun setSelectedAudioTrack(track: ReadableMap?) {
    if (released) return
    // A null or typeless prop falls back to language-based selection with no preference.
    selectedAudioTrack = parseTrackChoice(track, "language")
    applyTrackSelection()
  }

  fun setSelectedTextTrack(track: ReadableMap?) {
    if (released) return
    selectedTextTrack = parseTrackChoice(track, "language")
    applyTrackSelection()
  }

  fun setPaused(nextPaused: Boolean) {
    if (released) return
    paused = nextPaused
    player.playWhenReady = !nextPaused
  }

  override fun setPausedFromPip(paused: Boolean) {
    setPaused(paused)
  }

  override fun setFitForPip(fit: Boolean) {
    if (released) return
    // Repeated calls with the same value do nothing.
    if (fitForPip == fit) return
    fitForPip = fit
    applySizeMode()
    // Re-measure now so the new resize mode takes effect immediately.
    applyMeasureAndLayout()
  }

  fun setRate(nextRate: Float) {
    if (released) return
    // The rate is kept within 0.25 to 3.0. For example, 5.0 becomes 3.0 and 0.1 becomes 0.25.
    rate = nextRate.coerceIn(0.25f, 3.0f)
    player.playbackParameters = PlaybackParameters(rate)
  }

  fun seekToSeconds(seconds: Double) {
    if (released) return
    // A negative position reads as 0 and a negative target becomes 0. The event reports the
    // position held before the seek.
    val fromMs = player.currentPosition.let { if (it >= 0L) it else 0L }
    val seekMs = (seconds.coerceAtLeast(0.0) * 1_000.0).toLong()
    player.seekTo(seekMs)
    sendSeekEvent(fromMs, seekMs)
  }

  fun seekToLive() {
    // Only live items can seek to live. The event reports the position read right after moving to
    // the default position.
    if (released || !player.isCurrentMediaItemLive) return
    val fromMs = player.currentPosition.let { if (it >= 0L) it else 0L }
    player.seekToDefaultPosition()
    val toMs = player.currentPosition.let { if (it >= 0L) it else 0L }
    sendSeekEvent(fromMs, toMs)
  }

  fun setResizeMode(mode: String?) {
    if (released) return
    sizeMode = mode
    applySizeMode()
  }

  fun setStereoDownmix(on: Boolean) {
    if (stereoDownmix.enabled == on) return
    stereoDownmix.enabled = on
    // Reloads only when a source is prepared. The reload starts at sourceStartMs and resets the
    // first-frame flag.
    if (sourceUri != null && player.playbackState != Player.STATE_IDLE) {
      loadCurrentSource()
    }
  }

  fun setBufferConfig(config: ReadableMap?) = Unit

  /**
   * Null means "auto". Extractors are chosen when the media source is built, so a change reloads
   * any current source.
   */
  fun setDolbyVisionMode(mode: String?) {
    val next = mode ?: "auto"
    if (next == dvMode) return
    dvMode = next
    if (sourceUri != null) loadCurrentSource()
  }

  fun setNightMode(on: Boolean) {
    // Only the processor flag changes here. There is no reload.
    nightMode.enabled = on
  }

  fun setSubtitleDelayMs(delayMs: Double) {
    if (released) return
    // Non-finite input gives 0. Other values are truncated and kept between 0 and 60,000 ms, so
    // -200 gives 0.
    val clamped = if (delayMs.isFinite()) {
      delayMs.toLong().coerceIn(0L, MAX_SUBTITLE_DELAY_MS)
    } else {
      0L
    }
    if (clamped == subtitleDelayMs) return
    subtitleDelayMs = clamped
    // Pending cues and their callback are dropped, since their due times were based on the old
    // delay.
    heldCues.clear()
    mainHandler.removeCallbacks(heldCueRunnable)
  }

  /**
   * Runs once. The released flag is set first so callbacks and events stop. The loops and
   * listeners are removed, and the surface is detached before the player is released. stop and
   * clearVideoSurface failures are ignored.
   */
  fun release() {
    if (released) return
    released = true
    mainHandler.removeCallbacks(progressRunnable)
    mainHandler.removeCallbacks(heldCueRunnable)
    heldCues.clear()
    player.removeListener(playerListener)
    player.removeAnalyticsListener(analyticsListener)
    // Detach the render surface fully before releasing the player.
    runCatching { player.stop() }
    runCatching { player.clearVideoSurface() }
    playerView.player = null
    // Logs the Dolby Vision conversion stats gathered since the last load.
    Log.i("MelroNorExo", DvConversionStats.summary())
    // Log-and-keep on failure: releasing must not crash the unmount.
    runCatching { player.release() }
      .onFailure { t -> Log.w("MelroNorExo", "player.release() threw: ${t.message}") }
  }

  /**
   * Closing picture-in-picture pauses playback through the normal paused path.
   */
  override fun pauseForClosedPip() = setPaused(true)

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // Removed before posting so a reattach never starts a second progress loop.
    mainHandler.removeCallbacks(progressRunnable)
    mainHandler.post(progressRunnable)
  }

  override fun onDetachedFromWindow() {
    mainHandler.removeCallbacks(progressRunnable)
    super.onDetachedFromWindow()
  }

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    super.onLayout(changed, left, top, right, bottom)
    // After the normal layout, playerView is explicitly resized to fill this view.
    applyMeasureAndLayout()
  }

  /**
   * Carries one named payload to the view's React tag on its surface.
   */
  class MelroNorPlayerEvent(
    surfaceId: Int,
    viewId: Int,
    private val reactEventName: String,
    private val eventData: WritableMap
  ) : Event<MelroNorPlayerEvent>(surfaceId, viewId) {
    // "onX" props map to "topX" event names.
    private fun toTopLevelEventName(name: String): String =
      if (name.startsWith("on") && name.length > 2) "top" + name.substring(2) else name

    /**
     * Never coalesced, so every progress, log and cue event is delivered in order.
     */
    override fun canCoalesce(): Boolean = false

    public override fun getEventData(): WritableMap = eventData

    override fun getEventName(): String = toTopLevelEventName(reactEventName)
  }

  /**
   * atMs is the cue's time before the subtitle delay. bottom and top are the two lines sent to
   * onTimedText.
   */
  data class HeldCue(val atMs: Long, val bottom: String?, val top: String?)

  // Resolves through the system DNS and orders IPv4 addresses first.
  object IPv4FirstDns : Dns {
    /**
     * sortedBy is stable, so the system order is kept within each address family.
     */
    override fun lookup(hostname: String): List<InetAddress> =
      Dns.SYSTEM.lookup(hostname).sortedBy { if (it is Inet4Address) 0 else 1 }
  }

  /**
   * Wraps every created source so the configured response headers are applied to it.
   */
  class ResponseHeaderOverridingDataSourceFactory(
    private val upstreamFactory: DataSource.Factory,
    private val responseHeaderOverrides: Map<String, String>
  ) : DataSource.Factory {
    override fun createDataSource(): DataSource =
      ResponseHeaderOverridingDataSource(upstreamFactory.createDataSource(), responseHeaderOverrides)
  }

  /**
   * Passes opening, reading, URI and closing straight through. Only the reported response headers
   * change.
   */
  class ResponseHeaderOverridingDataSource(
    private val upstream: DataSource,
    private val responseHeaderOverrides: Map<String, String>
  ) : DataSource {
    override fun addTransferListener(transferListener: TransferListener) = upstream.addTransferListener(transferListener)
    override fun open(dataSpec: DataSpec): Long = upstream.open(dataSpec)
    override fun read(buffer: ByteArray, offset: Int, length: Int): Int = upstream.read(buffer, offset, length)
    override fun getUri(): android.net.Uri? = upstream.uri
    override fun getResponseHeaders(): Map<String, List<String>> {
      if (responseHeaderOverrides.isEmpty()) return upstream.responseHeaders
      // Upstream headers come first, and each override replaces any entry with exactly the same
      // key as a one-value list.
      return buildMap {
        putAll(upstream.responseHeaders)
        for ((key, value) in responseHeaderOverrides) {
          put(key, listOf(value))
        }
      }
    }
    override fun close() = upstream.close()
  }

  /**
   * type is "language", "index" or "disabled". value is the raw string, and index is value parsed
   * as an integer, or null.
   */
  data class TrackChoice(val type: String, val value: String?, val index: Int?) {
    companion object {
      fun language(value: String?): TrackChoice = TrackChoice("language", value, null)
    }
  }

  companion object {
    private const val MB = 1024L * 1024L
    private const val TAG = "MelroNorExoPlayer"
    private const val PROGRESS_INTERVAL_MS = 500L
    private const val MAX_SUBTITLE_DELAY_MS = 60_000L
    /**
     * 8 MiB, which is 8,388,608 bytes per cache fragment.
     */
    private const val CACHE_FRAGMENT_BYTES = 8L * 1024 * 1024
    private const val DEFAULT_USER_AGENT =
      "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36"
    /**
     * Volatile so the double-checked read in getExoCache sees a fully published instance.
     */
    @Volatile private var sharedExoCache: SimpleCache? = null

    // One process-wide cache, sized from the free space of the cache directory.
    private fun getExoCache(context: Context): SimpleCache {
      // Double-checked under the companion lock, because Media3 allows only one SimpleCache per
      // directory at a time. The size cap comes from the free space when the cache is first
      // created, and the least recently used data is evicted beyond it.
      return sharedExoCache ?: synchronized(this) {
        val free = context.cacheDir.usableSpace
        val budget = exoDiskCacheBytes(free)
        Log.i(TAG, "Exo disk cache cap=${budget / MB}MB (free ${free / MB}MB)")
        sharedExoCache ?: SimpleCache(
          File(context.cacheDir, "melronor-exoplayer-media-cache"),
          LeastRecentlyUsedCacheEvictor(budget),
          StandaloneDatabaseProvider(context)
        ).also { sharedExoCache = it }
      }
    }
  }
}
