/*
 * Wraps a Media3 Extractor so that its output passes through DvStrippingExtractorOutput,
 * configured with the given NAL format, handling mode and stripProfile8 flag. Only init changes
 * behaviour. Sniffing, reading, seeking and release go to the delegate unchanged, so init must run
 * before read for the DV handling to apply.
 */
package com.melronor.android.player

import androidx.media3.common.util.UnstableApi
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorInput
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.PositionHolder

/**
 * Extractor decorator that wraps the output passed to `init(...)` in a
 * [DvStrippingExtractorOutput], then forwards every other method straight
 * through to the delegate.
 */
@UnstableApi
internal class DvStrippingExtractor(
    private val delegate: Extractor,
    private val nalFormat: NalFormat,
    private val mode: DvHandlingMode?,
    private val stripProfile8: Boolean,
) : Extractor {

    override fun sniff(input: ExtractorInput): Boolean = delegate.sniff(input)

    /**
     * Returns the delegate's underlying implementation rather than the delegate itself, so nested
     * wrappers still expose the innermost extractor.
     */
    override fun getUnderlyingImplementation(): Extractor =
        delegate.underlyingImplementation

    override fun init(output: ExtractorOutput) {
        delegate.init(
            DvStrippingExtractorOutput(
                delegate = output,
                nalFormat = nalFormat,
                mode = mode,
                stripProfile8 = stripProfile8,
            ),
        )
    }

    override fun read(input: ExtractorInput, seekPosition: PositionHolder): Int =
        delegate.read(input, seekPosition)

    override fun seek(position: Long, timeUs: Long) {
        delegate.seek(position, timeUs)
    }

    override fun release() {
        delegate.release()
    }
}
