/*
 * Decides how a Dolby Vision source is routed on this device. It combines three inputs: the HDR
 * types the default display reports, what MediaCodecList advertises for video/dolby-vision
 * decoding, and whether DoviBridge reports its conversion bridge as available. detect gathers
 * these facts and passes them to the pure resolveDecision mapping. It then packs the inputs and
 * the outcome into a Result, whose label methods turn them into text. Decision's derived flags
 * tell callers whether a wrapper must strip or convert the metadata. Nothing is cached, so each
 * detect call queries the display and codec list again.
 */
package com.melronor.android.player

import android.content.Context
import android.hardware.display.DisplayManager
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.util.Log
import android.view.Display
import com.melronor.libdovi.DoviBridge

/**
 * How to handle a Dolby Vision source given what the connected display and the
 * *video decoder* can do:
 *
 *  - [Decision.NATIVE]: the display supports DV → pass the bitstream untouched.
 *  - [Decision.CONVERT_TO_DV81]: display HAS DV, a DV decoder exists but it can't
 *    do Profile 7, and the libdovi bridge is available → convert the RPU to 8.1.
 *  - [Decision.STRIP_TO_HDR10]: display can't do DV but has HDR10/HDR10+ → drop
 *    the DV metadata and let the decoder render the HDR10 base layer.
 *  - [Decision.STRIP_AND_TONEMAP]: display caps unknown or SDR only.
 */
object DolbyVisionPolicy {
    enum class Decision {
        /** Display supports DV — pass through untouched. */
        NATIVE,
        /** Display can't do DV but supports HDR10 / HDR10+ → strip the DV metadata. */
        STRIP_TO_HDR10,
        /**
         * Strip the DV metadata and tone-map. Used when `hdrCapabilities` comes
         * back null or the display reports neither DV nor HDR10 / HDR10+.
         */
        STRIP_AND_TONEMAP,
        /** Display HAS DV but decoder can't do Profile 7 → convert P7 RPU → P8.1. */
        CONVERT_TO_DV81,
        ;

        /**
         * True for both strip routes. NATIVE and CONVERT_TO_DV81 keep the DV metadata in the
         * stream.
         */
        val needsStripping: Boolean
            get() = this == STRIP_TO_HDR10 || this == STRIP_AND_TONEMAP

        val needsConverting: Boolean
            get() = this == CONVERT_TO_DV81

        /**
         * True for every route except NATIVE, because both stripping and conversion alter sample
         * data while NATIVE passes it through.
         */
        val needsWrapper: Boolean
            get() = needsStripping || needsConverting
    }

    /**
     * Snapshot of one detect call: the chosen decision plus the facts it came from.
     * supportsProfile7 and canConvertToDv81 default to false, and the early return in detect
     * relies on that when display caps can't be read.
     */
    data class Result(
        val decision: Decision,
        val displayDv: Boolean,
        val displayHdr10: Boolean,
        val displayHdr10Plus: Boolean,
        /**
         * Whether [MediaCodecList] advertises a `video/dolby-vision` DECODER.
         * Does NOT prove Profile 7 is supported — see [supportsProfile7].
         */
        val codecHasDvDecoder: Boolean,
        /**
         * Whether the DV decoder ADVERTISES Profile 7 in its
         * [MediaCodecInfo.CodecProfileLevel] list.
         */
        val supportsProfile7: Boolean = false,
        /**
         * Whether the display has DV, the decoder handles DV but not Profile 7,
         * and the libdovi RPU-conversion bridge is available — i.e. the
         * conditions under which the decision is [Decision.CONVERT_TO_DV81].
         */
        val canConvertToDv81: Boolean = false,
    ) {
        /**
         * Joins the display HDR types with a middle dot, then appends the decoder summary in
         * parentheses after two spaces. For example, DV off, HDR10 and HDR10+ on, and a DV decoder
         * without Profile 7 and no conversion gives "HDR10 · HDR10+  (P8-only DV decoder)".
         */
        fun capabilitiesLabel(): String {
            val parts = buildList {
                if (displayDv) add("DV")
                if (displayHdr10) add("HDR10")
                if (displayHdr10Plus) add("HDR10+")
                // "SDR only" is added only when all three display flags are false, so the joined
                // text is never empty.
                if (!displayDv && !displayHdr10 && !displayHdr10Plus) add("SDR only")
            }.joinToString(" \u00b7 ")
            // The Profile 7 branch must come first; otherwise every DV decoder would be labelled
            // P8-only.
            val codec = when {
                codecHasDvDecoder && supportsProfile7 -> "P7-capable DV decoder"
                codecHasDvDecoder -> "P8-only DV decoder"
                else -> "no DV decoder"
            }
            val conv = if (canConvertToDv81) " \u00b7 P7\u2192DV8.1 ready" else ""
            return "$parts  ($codec$conv)"
        }

        /**
         * NATIVE also distinguishes whether a DV decoder was found, using the same Result fields
         * as capabilitiesLabel.
         */
        fun displayLabel(): String = when (decision) {
            Decision.NATIVE ->
                if (codecHasDvDecoder) "Native: display + decoder support DV"
                else "Native: display supports DV"
            Decision.STRIP_TO_HDR10 -> "Stripped to HDR10: no DV display"
            Decision.STRIP_AND_TONEMAP -> "Stripped: display caps unknown"
            Decision.CONVERT_TO_DV81 -> "Converted to DV8.1: P8 decoder, no P7"
        }
    }

    private const val TAG = "DolbyVisionPolicy"
    private const val DV_MIME = "video/dolby-vision"

    fun detect(context: Context): Result {
        // Any failure getting the DisplayManager or the default display becomes null, which in
        // turn makes hdrCaps null below.
        val display = try {
            context.getSystemService(DisplayManager::class.java)?.getDisplay(Display.DEFAULT_DISPLAY)
        } catch (_: Throwable) {
            null
        }
        // A null display, null capabilities or a thrown exception all end up as a null array here.
        val hdrCaps: IntArray? = try {
            display?.hdrCapabilities?.supportedHdrTypes
        } catch (_: Throwable) {
            null
        }
        // Returns early without querying decoders or the bridge, so this Result reports no DV
        // decoder even if the device has one.
        if (hdrCaps == null) {
            Log.i(TAG, "hdrCapabilities null \u2192 STRIP_AND_TONEMAP")
            return Result(
                Decision.STRIP_AND_TONEMAP,
                displayDv = false, displayHdr10 = false, displayHdr10Plus = false,
                codecHasDvDecoder = false,
            )
        }
        // Each flag is a membership test on the reported array. An empty array makes all three
        // false, which leads to STRIP_AND_TONEMAP.
        val displayDv = Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION in hdrCaps
        val displayHdr10 = Display.HdrCapabilities.HDR_TYPE_HDR10 in hdrCaps
        val displayHdr10Plus = Display.HdrCapabilities.HDR_TYPE_HDR10_PLUS in hdrCaps

        // Each query enumerates the codec list on its own, so one detect call walks it three
        // times, counting the profile list built for the log line.
        val hasDvDecoder = queryHasDvDecoder()
        val supportsProfile7 = queryHasDvProfile7Decoder()
        // Is the optional libdovi (Rust/JNI) RPU-conversion bridge available? It
        // lets [resolveDecision] route a DV display whose decoder can't consume
        // Profile 7 to [Decision.CONVERT_TO_DV81].
        val doviBridgeReady = DoviBridge.bridgeAvailable
        // Uses the same condition as the CONVERT_TO_DV81 branch of resolveDecision, so this flag
        // is true exactly when the decision is CONVERT_TO_DV81.
        val canConvertToDv81 =
            displayDv && !supportsProfile7 && hasDvDecoder && doviBridgeReady
        val decision = resolveDecision(
            displayDv, displayHdr10, displayHdr10Plus, hasDvDecoder, supportsProfile7,
            doviBridgeReady,
        )
        val result = Result(
            decision, displayDv, displayHdr10, displayHdr10Plus, hasDvDecoder,
            supportsProfile7, canConvertToDv81,
        )
        // Also reads DoviBridge.loaded and loadError, and builds the DV profile list only for this
        // message.
        Log.i(
            TAG,
            "detect: displayDv=$displayDv displayHdr10=$displayHdr10 " +
                "displayHdr10Plus=$displayHdr10Plus hasDvDecoder=$hasDvDecoder " +
                "supportsProfile7=$supportsProfile7 " +
                "bridgeLoaded=${DoviBridge.loaded} " +
                "bridgeAvailable=$doviBridgeReady " +
                "bridgeError=${DoviBridge.loadError ?: "-"} " +
                "canConvertToDv81=$canConvertToDv81 " +
                "dvProfiles=[${queryDvProfiles().joinToString(",")}] → $decision",
        )
        return result
    }

    /**
     * Diagnostic: enumerates the declared Dolby Vision decoder profiles on the
     * device (e.g. "dtb", "st"). Returns an empty list if none found or the
     * codec list can't be enumerated.
     */
    private fun queryDvProfiles(): List<String> {
        // Any failure while enumerating the codec list yields an empty list instead of
        // propagating.
        return try {
            // A set, so a profile advertised by several decoders or at several levels appears
            // once.
            val profiles = mutableSetOf<String>()
            for (codecInfo in MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos) {
                if (codecInfo.isEncoder) continue
                for (mime in codecInfo.supportedTypes) {
                    if (!mime.equals(DV_MIME, ignoreCase = true)) continue
                    // A failure reading one codec's capabilities is ignored, so the remaining
                    // codecs are still listed.
                    try {
                        val caps = codecInfo.getCapabilitiesForType(DV_MIME)
                        for (lvl in caps.profileLevels) {
                            val p = lvl.profile
                            profiles.add(
                                when (p) {
                                    MediaCodecInfo.CodecProfileLevel.DolbyVisionProfileDvheDtr -> "dvtr"
                                    MediaCodecInfo.CodecProfileLevel.DolbyVisionProfileDvheStn -> "stn"
                                    MediaCodecInfo.CodecProfileLevel.DolbyVisionProfileDvheDth -> "dth"
                                    MediaCodecInfo.CodecProfileLevel.DolbyVisionProfileDvheDtb -> "dtb"
                                    MediaCodecInfo.CodecProfileLevel.DolbyVisionProfileDvheSt -> "st"
                                    else -> "p$p"
                                },
                            )
                        }
                    } catch (_: Throwable) {}
                    // Stops scanning this codec's types once the DV type has been handled.
                    break
                }
            }
            profiles.toList()
        } catch (_: Throwable) {
            emptyList()
        }
    }

    /**
     * Returns true if Android [MediaCodecList] advertises at least one
     * `video/dolby-vision` DECODER (not encoder). Returns false if the codec
     * list can't be enumerated.
     */
    private fun queryHasDvDecoder(): Boolean {
        return try {
            for (codecInfo in MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos) {
                if (codecInfo.isEncoder) continue
                for (mime in codecInfo.supportedTypes) {
                    // The MIME match ignores case, and the first matching decoder ends the search
                    // with true.
                    if (mime.equals(DV_MIME, ignoreCase = true)) return true
                }
            }
            false
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Returns true if a `video/dolby-vision` decoder ADVERTISES Profile 7
     * (`MediaCodecInfo.CodecProfileLevel.DolbyVisionProfileDvheDtb`) in its
     * profile-level list. The decoder may exist (so [queryHasDvDecoder] is true)
     * while still not listing Profile 7. Returns false if the codec list can't
     * be enumerated.
     */
    private fun queryHasDvProfile7Decoder(): Boolean {
        return try {
            for (codecInfo in MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos) {
                if (codecInfo.isEncoder) continue
                for (mime in codecInfo.supportedTypes) {
                    if (!mime.equals(DV_MIME, ignoreCase = true)) continue
                    // If capabilities can't be read, break skips only this codec and the outer
                    // loop moves on to the next decoder.
                    val caps = try {
                        codecInfo.getCapabilitiesForType(DV_MIME)
                    } catch (_: Throwable) {
                        break
                    }
                    // Only DolbyVisionProfileDvheDtb counts. A decoder that lists only other DV
                    // profiles does not satisfy this check, and the search continues with later
                    // decoders.
                    if (caps.profileLevels.any {
                            it.profile == MediaCodecInfo.CodecProfileLevel.DolbyVisionProfileDvheDtb
                        }
                    ) {
                        return true
                    }
                    break
                }
            }
            false
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Pure mapping — given the three display capability booleans PLUS whether
     * the decoder handles DV / Profile 7 AND whether the libdovi P7→8.1
     * conversion bridge is available, choose a route:
     *
     *  - NATIVE when the display can show DV AND the decoder can parse Profile 7.
     *  - CONVERT_TO_DV81 when the display HAS DV, the decoder handles DV but not
     *    P7, and the libdovi bridge is available.
     *  - NATIVE for any other DV display.
     *  - STRIP_TO_HDR10 when the display can't do DV but has HDR10 / HDR10+.
     *  - STRIP_AND_TONEMAP otherwise.
     *
     * Exposed `internal` so it can be exercised without a real
     * `Context`/`Display`/`MediaCodecList`.
     */
    internal fun resolveDecision(
        displayDv: Boolean,
        displayHdr10: Boolean,
        displayHdr10Plus: Boolean,
        /** Whether `MediaCodecList` advertises ANY `video/dolby-vision` decoder. */
        hasDvDecoder: Boolean,
        /** Whether that DV decoder advertises Profile 7. */
        supportsProfile7: Boolean,
        /** Whether the optional libdovi (Rust/JNI) RPU-conversion bridge is available. */
        bridgeReady: Boolean,
    ): Decision = when {
        // Display can do DV + the decoder can parse Profile 7 → pass through untouched.
        displayDv && supportsProfile7 -> Decision.NATIVE
        // Example: a DV display, a DV decoder without Profile 7 and an available bridge give
        // CONVERT_TO_DV81. The same inputs with bridgeReady false fall through to NATIVE on the
        // next branch.
        displayDv && !supportsProfile7 && hasDvDecoder && bridgeReady -> Decision.CONVERT_TO_DV81
        // Display has DV but conversion isn't possible → pass through.
        displayDv -> Decision.NATIVE
        // Display can't do DV but supports HDR10 or HDR10+ → decoder will render
        // the HDR10 base layer once DV metadata is stripped.
        displayHdr10 || displayHdr10Plus -> Decision.STRIP_TO_HDR10
        // SDR-only display.
        else -> Decision.STRIP_AND_TONEMAP
    }

    /**
     * True only when setting is exactly "auto", the decision keeps DV metadata (NATIVE or
     * CONVERT_TO_DV81), and the display also reports HDR10 or HDR10+. For example, "auto" with
     * NATIVE and HDR10 gives true, while any other setting string or either strip decision gives
     * false.
     */
    internal fun stripProfile8OnPhone(
        setting: String,
        decision: Decision,
        displayHdr10: Boolean,
        displayHdr10Plus: Boolean,
    ): Boolean =
        setting == "auto" &&
            (decision == Decision.NATIVE || decision == Decision.CONVERT_TO_DV81) &&
            (displayHdr10 || displayHdr10Plus)
}
