/*
 * Lists the platform's Dolby Vision decoders without asking whether they handle a given profile,
 * for the codec selector to fall back on when the default lookup finds none.
 */
package com.melronor.android.player

import android.media.MediaCodecList
import androidx.annotation.OptIn
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo

@OptIn(UnstableApi::class)
internal object DolbyVisionCodecFallback {
  /** Every decoder that declares video/dolby-vision, as media3 codec infos; empty on failure. */
  fun findDvDecodersIgnoringProfile(): List<MediaCodecInfo> = runCatching {
    val mime = MimeTypes.VIDEO_DOLBY_VISION
    MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
      .filter { !it.isEncoder && it.supportedTypes.any { type -> type.equals(mime, ignoreCase = true) } }
      .map { info ->
        val type = info.supportedTypes.first { it.equals(mime, ignoreCase = true) }
        MediaCodecInfo.newInstance(
          info.name,
          mime,
          type,
          info.getCapabilitiesForType(type),
          info.isHardwareAccelerated,
          info.isSoftwareOnly,
          info.isVendor,
          /* forceDisableAdaptive= */ false,
          /* forceSecure= */ false,
        )
      }
  }.getOrDefault(emptyList())
}
