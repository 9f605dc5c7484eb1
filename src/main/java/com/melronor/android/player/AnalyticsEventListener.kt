/*
 * Turns the Exo player's analytics callbacks into the view's load facts and events: the facts of
 * each completed or failed load and its response content type, bandwidth estimates, video decoder
 * start-ups, whether audio leaves as PCM or as a bitstream, and sink and codec errors as log lines.
 */
package com.melronor.android.player

import android.content.Context
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import com.facebook.react.bridge.Arguments
import java.io.IOException

@OptIn(UnstableApi::class)
internal class AnalyticsEventListener(
  private val view: MelroNorExoPlayerView,
  @Suppress("UNUSED_PARAMETER") context: Context,
) : AnalyticsListener {

  override fun onLoadCompleted(
    eventTime: AnalyticsListener.EventTime,
    loadEventInfo: LoadEventInfo,
    mediaLoadData: MediaLoadData,
  ) {
    // A completed load records no status and an empty body. These facts go to lastLoadFacts, a
    // separate field from lastFailedLoadFacts, so a later success leaves the last failure's facts
    // in place.
    view.lastLoadFacts = facts(null, loadEventInfo.responseHeaders, ByteArray(0), loadEventInfo, mediaLoadData)
    // The stored content type is replaced only when mainType finds one, so a response without a
    // usable type keeps the previous value.
    ResponseContentType.mainType(loadEventInfo.responseHeaders)?.let { view.lastResponseContentType = it }
  }

  /** The status, headers and body come from the HTTP failure when there is one. */
  override fun onLoadError(
    eventTime: AnalyticsListener.EventTime,
    loadEventInfo: LoadEventInfo,
    mediaLoadData: MediaLoadData,
    error: IOException,
    wasCanceled: Boolean,
  ) {
    // Only an invalid-response-code failure carries a status, headers and body. Any other
    // IOException leaves http null.
    val http = error as? HttpDataSource.InvalidResponseCodeException
    // Without an HTTP failure, the headers come from the load info instead.
    val headers = http?.headerFields ?: loadEventInfo.responseHeaders
    // A failure without an HTTP response records a null status and an empty body.
    view.lastFailedLoadFacts = facts(http?.responseCode, headers, http?.responseBody ?: ByteArray(0), loadEventInfo, mediaLoadData)
    // PlayerEventListener.onPlayerError passes this value to PlaylistFormatRetry to decide whether
    // to reload under the other manifest format.
    ResponseContentType.mainType(headers)?.let { view.lastResponseContentType = it }
  }

  /**
   * Both load callbacks build their facts here: the HTTP parts plus bytes loaded, load duration,
   * data type and track type.
   */
  private fun facts(
    status: Int?,
    headers: Map<String, List<String>>,
    body: ByteArray,
    info: LoadEventInfo,
    data: MediaLoadData,
  ): LoadFacts = LoadFacts.of(status, headers, body, info.bytesLoaded, info.loadDurationMs, data.dataType, data.trackType)

  override fun onBandwidthEstimate(
    eventTime: AnalyticsListener.EventTime,
    totalLoadTimeMs: Int,
    totalBytesLoaded: Long,
    bitrateEstimate: Long,
  ) {
    // Only the bitrate estimate is forwarded; the load-time and byte totals are dropped.
    view.sendBandwidthEvent(bitrateEstimate)
  }

  override fun onVideoDecoderInitialized(
    eventTime: AnalyticsListener.EventTime,
    decoderName: String,
    initializedTimestampMs: Long,
    initializationDurationMs: Long,
  ) {
    view.sendDecoderInitEvent(decoderName, initializationDurationMs)
  }

  override fun onAudioTrackInitialized(eventTime: AnalyticsListener.EventTime, audioTrackConfig: AudioSink.AudioTrackConfig) {
    val event = Arguments.createMap()
    // bitstream is true whenever the output encoding is not linear PCM, meaning audio leaves
    // undecoded.
    event.putBoolean("bitstream", !Util.isEncodingLinearPcm(audioTrackConfig.encoding))
    view.sendEvent("onAudioOutput", event)
  }

  override fun onAudioSinkError(eventTime: AnalyticsListener.EventTime, audioSinkError: Exception) {
    // The template calls the exception's toString, which gives its class name and message.
    view.sendLogLine("error", "audio sink: $audioSinkError")
  }

  override fun onAudioCodecError(eventTime: AnalyticsListener.EventTime, audioCodecError: Exception) {
    view.sendLogLine("error", "audio codec: $audioCodecError")
  }

  override fun onVideoCodecError(eventTime: AnalyticsListener.EventTime, videoCodecError: Exception) {
    view.sendLogLine("error", "video codec: $videoCodecError")
  }
}
