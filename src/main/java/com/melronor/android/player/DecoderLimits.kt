/*
 * Reports, per video codec, how large a picture the device's hardware decoders can handle, as a
 * token such as hevc:1080p. deviceCapToken routes through a process-wide Cache that stores each
 * mime's probeHardware result. capToken checks the mime against CODEC_WORD before any probe runs.
 * mimeFromMessage pulls such a mime out of an error text so a token can be built for it.
 */
package com.melronor.android.player

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.os.Build
import androidx.media3.common.MimeTypes
import java.util.concurrent.ConcurrentHashMap
import kotlin.text.Regex

/**
 * Classifies the device's hardware video decoders into a limit word:
 * nohw (no hardware decoder) / below1080p / 1080p / 4k, or unknown when the
 * probe fails.
 */
object DecoderLimits {
    private const val TOP = "4k"

    /** The <mime>:<limit> token for this device, probed once per mime and cached
        for the process. Blocking on first use of a mime. */
    fun deviceCapToken(mime: String?): String? = shared.capToken(mime, ::probeHardware)

    private val shared = Cache()

    /** Mimes that get a token, with their short word. */
    private val CODEC_WORD = mapOf(
        MimeTypes.VIDEO_H265 to "hevc",
        MimeTypes.VIDEO_H264 to "avc",
        MimeTypes.VIDEO_AV1 to "av1",
        MimeTypes.VIDEO_VP9 to "vp9",
        MimeTypes.VIDEO_DOLBY_VISION to "dv",
        MimeTypes.VIDEO_MPEG2 to "mpeg2",
    )

    /**
     * The pattern matches lowercase text only, so an upper-case mime in a message is not found.
     */
    private val MIME = Regex("video/[a-z0-9.-]+")

    /**
     * Any exception while reading the codec list yields "unknown". That result is cached like any
     * other, so a failed probe is not repeated in the same process.
     */
    internal fun probeHardware(mime: String): String = runCatching {
        val decoders = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
            .filter { !it.isEncoder && it.supportedTypes.any { t -> t.equals(mime, true) } }
            // isHardwareAccelerated is API 29+; below that every decoder counts.
            .filter { Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || it.isHardwareAccelerated }
        limitWord(
            hasHardwareDecoder = decoders.isNotEmpty(),
            supports4k = decoders.sizeOk(mime, 3840, 2160),
            supports1080p = decoders.sizeOk(mime, 1920, 1080),
        )
    }.getOrDefault("unknown")

    /**
     * True if any one decoder accepts the size; a decoder whose capability lookup throws counts as
     * not supporting it.
     */
    private fun List<MediaCodecInfo>.sizeOk(mime: String, w: Int, h: Int): Boolean =
        any { info -> runCatching { info.getCapabilitiesForType(mime).videoCapabilities?.isSizeSupported(w, h) == true }.getOrDefault(false) }

    /** <mime>:<limit> token; tokens are minted only for CODEC_WORD mimes, so
        other mimes never reach the probe. */
    fun capToken(mime: String?, probe: (String) -> String): String? {
        if (mime == null) return null
        val word = CODEC_WORD[mime] ?: return null
        // For example, "video/hevc" with a probe returning "1080p" gives "hevc:1080p"; a mime
        // outside CODEC_WORD returns null above without calling the probe.
        return "$word:${probe(mime)}"
    }

    /** The word mapping, without the probe side effect. */
    fun limitWord(hasHardwareDecoder: Boolean, supports4k: Boolean, supports1080p: Boolean): String =
        if (!hasHardwareDecoder) "nohw" else if (supports4k) TOP else if (supports1080p) "1080p" else "below1080p"

    /** First video mime in an error message that is in CODEC_WORD, or null. */
    fun mimeFromMessage(message: String?): String? =
        MIME.findAll(message.orEmpty())
            .map { it.value }
            .firstOrNull { it in CODEC_WORD }

    /** Caches the probe result per mime for the process lifetime. */
    class Cache {
        /**
         * The map is keyed by the full mime string. Only CODEC_WORD mimes ever reach it, because
         * capToken filters them before invoking the probe lambda.
         */
        private val limits = ConcurrentHashMap<String, String>()

        fun capToken(mime: String?, probe: (String) -> String): String? =
            DecoderLimits.capToken(mime) { s -> limits.getOrPut(s) { probe(s) } }
    }
}
