/*
 * Sits between an extractor and its real ExtractorOutput and forwards every track request. Video
 * tracks come back wrapped in DvStrippingTrackOutput with this output's NAL format, mode and
 * stripProfile8 flag; all other track types are returned untouched.
 */
package com.melronor.android.player

import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.TrackOutput

/**
 * Decorator [ExtractorOutput] that wraps the delegate's output for video
 * tracks in a [DvStrippingTrackOutput] and returns every other track's output
 * unchanged. [seekMap] and [endTracks] are forwarded as-is.
 */
@UnstableApi
internal class DvStrippingExtractorOutput(
    private val delegate: ExtractorOutput,
    private val nalFormat: NalFormat,
    private val mode: DvHandlingMode?,
    private val stripProfile8: Boolean,
) : ExtractorOutput {

    override fun track(id: Int, type: Int): TrackOutput {
        val original = delegate.track(id, type)
        // The delegate's track is fetched first and then wrapped, so the delegate still sees every
        // track request. A new wrapper is built on each call for a video type.
        return if (type == C.TRACK_TYPE_VIDEO) {
            DvStrippingTrackOutput(
                delegate = original,
                nalFormat = nalFormat,
                factoryMode = mode,
                stripProfile8 = stripProfile8,
            )
        } else {
            original
        }
    }

    override fun endTracks() {
        delegate.endTracks()
    }

    override fun seekMap(seekMap: SeekMap) {
        delegate.seekMap(seekMap)
    }
}
