/*
 * Decorates an ExtractorsFactory so that container extractors whose samples carry HEVC NAL units
 * are wrapped in DvStrippingExtractor, each tagged with how its NAL units are framed, while every
 * other extractor passes through untouched. Both createExtractors overloads run the delegate's
 * array through the same wrap step, so order and count match the delegate. The top-level helpers
 * classify Dolby Vision codec strings and build the plain-HEVC format used once FEL fallback
 * engages.
 */
package com.melronor.android.player

import android.net.Uri
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorsFactory

/**
 * Wraps the MP4, Matroska/WebM, FLV, TS and PS extractors created by [delegate] in
 * [DvStrippingExtractor]; any other extractor is returned unchanged.
 *
 * [mode] selects the handling: STRIP, CONVERT, or `null` for bypass.
 *
 * [stripProfile8]: Dolby Vision Profile 7/8 tracks are stripped even when [mode]
 * is not STRIP.
 */
class DvStrippingExtractorsFactory(
    private val delegate: ExtractorsFactory,
    private val mode: DvHandlingMode?,
    // Strip DV Profile 7/8 tracks regardless of [mode]. Defaults off.
    private val stripProfile8: Boolean = false,
) : ExtractorsFactory {

    /**
     * Matches by substring of the fully qualified class name, so FragmentedMp4Extractor already
     * satisfies the Mp4Extractor test; a name ending in TsExtractor yields ANNEX_B, and an
     * unmatched name yields null.
     */
    private fun nalFormatFor(className: String): NalFormat? = when {
        className.contains("Mp4Extractor") ||
                className.contains("FragmentedMp4Extractor") ||
                className.contains("MatroskaExtractor") ||
                className.contains("WebmExtractor") ||
                className.contains("FlvExtractor") -> NalFormat.LENGTH_DELIMITED
        className.contains("TsExtractor") ||
                className.contains("PsExtractor") -> NalFormat.ANNEX_B
        else -> null
    }

    private fun wrap(extractor: Extractor): Extractor {
        // A null framing means the container is not handled, so the delegate's own instance is
        // returned as is.
        val nalFormat = nalFormatFor(extractor.javaClass.name) ?: return extractor
        return DvStrippingExtractor(extractor, nalFormat, mode, stripProfile8)
    }

    override fun createExtractors(
        uri: Uri,
        responseHeaders: Map<String, List<String>>,
    ): Array<Extractor> =
        delegate.createExtractors(uri, responseHeaders).map { wrap(it) }.toTypedArray()

    override fun createExtractors(): Array<Extractor> =
        delegate.createExtractors().map { wrap(it) }.toTypedArray()
}

/** The given DV format re-labelled as plain HEVC. */
fun felFallbackFormat(dv: Format): Format =
    dv.buildUpon()
        .setSampleMimeType(MimeTypes.VIDEO_H265)
        .setCodecs(DvStrippingTrackOutput.HEVC_CODEC_STRING)
        .build()

fun isDvProfile8Codec(codecs: String?): Boolean {
    // Null codecs become empty and so never match.
    val c = codecs.orEmpty().lowercase()
    return c.startsWith("dvhe.08") || c.startsWith("dvh1.08")
}

/** True for Dolby Vision Profile 7 or 8 codec strings. */
fun playsAsBaseLayerOnPhone(codecs: String?): Boolean {
    val c = codecs.orEmpty().lowercase()
    return isDvProfile8Codec(c) || c.startsWith("dvhe.07") || c.startsWith("dvh1.07")
}
