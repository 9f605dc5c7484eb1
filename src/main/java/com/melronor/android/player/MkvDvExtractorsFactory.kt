/*
 * Gives the delegate's extractors with media3's Matroska extractor replaced by the app's
 * FlowVidMatroskaExtractor, which also puts the subtitle tracks' container statistics and cue
 * times on their formats. Subtitle settings that the media source factory sets are passed on to
 * the delegate and used for the replacement as well.
 */
package com.melronor.android.player

import android.net.Uri
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorsFactory
import androidx.media3.extractor.mkv.FlowVidMatroskaExtractor
import androidx.media3.extractor.mkv.MatroskaExtractor
import androidx.media3.extractor.text.DefaultSubtitleParserFactory
import androidx.media3.extractor.text.SubtitleParser

@OptIn(UnstableApi::class)
internal class MkvDvExtractorsFactory(private val delegate: ExtractorsFactory) : ExtractorsFactory {
  // The same defaults as media3's DefaultExtractorsFactory.
  private var subtitleParserFactory: SubtitleParser.Factory = DefaultSubtitleParserFactory()
  private var textTrackTranscodingEnabled = true
  private var parseHagcMetadata = true

  override fun setSubtitleParserFactory(subtitleParserFactory: SubtitleParser.Factory): ExtractorsFactory {
    this.subtitleParserFactory = subtitleParserFactory
    delegate.setSubtitleParserFactory(subtitleParserFactory)
    return this
  }

  override fun experimentalSetTextTrackTranscodingEnabled(textTrackTranscodingEnabled: Boolean): ExtractorsFactory {
    this.textTrackTranscodingEnabled = textTrackTranscodingEnabled
    delegate.experimentalSetTextTrackTranscodingEnabled(textTrackTranscodingEnabled)
    return this
  }

  override fun setParseHagcMetadata(parseHagcMetadata: Boolean): ExtractorsFactory {
    this.parseHagcMetadata = parseHagcMetadata
    delegate.setParseHagcMetadata(parseHagcMetadata)
    return this
  }

  override fun createExtractors(): Array<Extractor> = delegate.createExtractors().map(::replace).toTypedArray()

  override fun createExtractors(uri: Uri, responseHeaders: Map<String, List<String>>): Array<Extractor> =
    delegate.createExtractors(uri, responseHeaders).map(::replace).toTypedArray()

  private fun replace(extractor: Extractor): Extractor {
    if (extractor.javaClass != MatroskaExtractor::class.java) return extractor
    var flags = 0
    if (!textTrackTranscodingEnabled) flags = flags or MatroskaExtractor.FLAG_EMIT_RAW_SUBTITLE_DATA
    if (!parseHagcMetadata) flags = flags or MatroskaExtractor.FLAG_DISABLE_HAGC_METADATA
    return FlowVidMatroskaExtractor(subtitleParserFactory, flags)
  }
}
