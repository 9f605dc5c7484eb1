/*
 * The Exo view's renderers: media3's defaults, with an audio sink that runs the view's stereo
 * downmix and night mode processors on PCM, and that refuses bitstream passthrough while the
 * downmix is on so such audio is decoded to PCM and reaches the processors.
 */
package com.melronor.android.player

import android.content.Context
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink

@OptIn(UnstableApi::class)
internal class MelroNorRenderersFactory(
  context: Context,
  private val view: MelroNorExoPlayerView,
) : DefaultRenderersFactory(context) {

  /** Both processors take 16-bit PCM only, so float output stays off; the downmix runs first. */
  override fun buildAudioSink(
    context: Context,
    enableFloatOutput: Boolean,
    enableAudioTrackPlaybackParams: Boolean,
  ): AudioSink =
    PassthroughBlockingSink(
      DefaultAudioSink.Builder(context)
        .setEnableFloatOutput(false)
        .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
        .setAudioProcessors(arrayOf(view.stereoDownmix, view.nightMode))
        .build()
    ) { view.stereoDownmix.enabled }
}
