/*
 * Turns the Exo player's callbacks into the view's events and per-source state: buffering and the
 * first READY of each source (onLoad), track changes, timed text split into a bottom and a top line,
 * playback errors (with one reload under the other manifest format when the response says so), and
 * the first frame and size changes.
 */
package com.melronor.android.player

import androidx.annotation.OptIn
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup
import androidx.media3.common.util.UnstableApi

@OptIn(UnstableApi::class)
internal class PlayerEventListener(private val view: MelroNorExoPlayerView) : Player.Listener {

  override fun onPlaybackStateChanged(playbackState: Int) {
    when (playbackState) {
      Player.STATE_BUFFERING -> view.sendBufferEvent(true)
      Player.STATE_READY -> {
        view.sendBufferEvent(false)
        if (!view.loadedForCurrentSource) {
          view.loadedForCurrentSource = true
          view.readTightener.onStarted()
          // Tracks exist now: an index choice made before them is resolved here.
          view.applyTrackSelection()
          view.sendLoadEvent()
        }
      }
      Player.STATE_ENDED -> view.sendBufferEvent(false)
    }
  }

  override fun onTracksChanged(tracks: Tracks) {
    view.styledTextSelected = view.isStyledTextSelected(tracks)
    view.sendTrackEvents(tracks)
    view.maybeFailUnsupportedTracks(tracks)
  }

  /** Cues in the same region are joined line by line; a region without text is sent as null. */
  override fun onCues(cueGroup: CueGroup) {
    val bottom = ArrayList<String>()
    val top = ArrayList<String>()
    for (cue in cueGroup.cues) {
      val text = cue.text?.toString()?.takeIf { it.isNotBlank() } ?: continue
      when (SubtitleCueRegions.classify(cue.line, cue.lineType, cue.position, view.styledTextSelected)) {
        SubtitleCueRegions.BOTTOM -> bottom += text
        SubtitleCueRegions.TOP -> top += text
      }
    }
    val bottomText = bottom.takeIf { it.isNotEmpty() }?.joinToString("\n")
    val topText = top.takeIf { it.isNotEmpty() }?.joinToString("\n")
    if (view.subtitleDelayMs == 0L) {
      view.sendTimedTextEvent(bottomText, topText)
      return
    }
    view.heldCues.addLast(MelroNorExoPlayerView.HeldCue(cueGroup.presentationTimeUs / 1000L, bottomText, topText))
    view.mainHandler.removeCallbacks(view.heldCueRunnable)
    view.releaseHeldCues()
  }

  override fun onPlayerError(error: PlaybackException) {
    val retryType = PlaylistFormatRetry.retryType(
      error.errorCode,
      view.lastResponseContentType,
      view.formatOverride ?: view.sourceType,
      view.formatOverride != null,
    )
    if (retryType != null) {
      view.formatOverride = retryType
      view.loadCurrentSource()
      return
    }
    view.sendErrorEvent(error)
  }

  override fun onRenderedFirstFrame() {
    view.renderedFirstFrame = true
  }

  override fun onVideoSizeChanged(videoSize: VideoSize) {
    view.mainHandler.post { view.applyMeasureAndLayout() }
  }
}
