/*
 * A React Native module that reports Dolby Vision routing and audio decoder capability to JS
 * through promises. getStatus runs DolbyVisionPolicy.detect on each call and copies its flags into
 * a map. It adds DoviBridge readiness and builds a human-readable decision label that reflects the
 * policy's Profile 8 stripping. getAudioDecoderCapabilities probes the Media3 FFmpeg extension.
 * Either method rejects its promise with a fixed error code if anything throws.
 */
package com.melronor.android.player

import androidx.media3.common.MimeTypes
import androidx.media3.decoder.ffmpeg.FfmpegLibrary
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.melronor.libdovi.DoviBridge

/**
 * Exposes the Android Dolby Vision routing status to JS. Decisions belong to
 * {@link DolbyVisionPolicy}; this module only reports them.
 */
class MelroNorDolbyVisionModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * JS looks the module up under this name.
     */
    override fun getName(): String = "MelroNorDolbyVision"

    /**
     * The constant is fixed at false here and does not read the build type.
     */
    override fun getConstants(): Map<String, Any> =
        mapOf("isDebugBuild" to false)

    @ReactMethod
    fun getStatus(promise: Promise) {
        try {
            val result = DolbyVisionPolicy.detect(reactApplicationContext)
            val map = Arguments.createMap().apply {
                putString("decision", result.decision.name)
                putBoolean("displayDv", result.displayDv)
                putBoolean("displayHdr10", result.displayHdr10)
                putBoolean("displayHdr10Plus", result.displayHdr10Plus)
                putBoolean("codecHasDvDecoder", result.codecHasDvDecoder)
                putBoolean("supportsProfile7", result.supportsProfile7)
                // The JS key canConvertP7 carries the policy's canConvertToDv81 value, so the two
                // names differ.
                putBoolean("canConvertP7", result.canConvertToDv81)
                // Read from DoviBridge directly, not from the policy result.
                putBoolean("bridgeReady", DoviBridge.bridgeAvailable)
                // When the policy strips Profile 8 on this phone, the label says
                // Profiles 7 and 8 play as HDR10.
                val stripP8 = DolbyVisionPolicy.stripProfile8OnPhone(
                    "auto",
                    result.decision,
                    result.displayHdr10,
                    result.displayHdr10Plus,
                )
                // If displayLabel gives "X" and stripping applies, JS receives "X; Profiles 7 and
                // 8 as HDR10".
                putString(
                    "decisionLabel",
                    result.displayLabel() + if (stripP8) "; Profiles 7 and 8 as HDR10" else "",
                )
                putString("capabilitiesLabel", result.capabilitiesLabel())
            }
            promise.resolve(map)
        } catch (t: Throwable) {
            // Catches any Throwable, errors included; the message passed along may be null.
            promise.reject("DV_STATUS_ERROR", t.message, t)
        }
    }

    @ReactMethod
    fun getAudioDecoderCapabilities(promise: Promise) {
        try {
            // Reports whether the Media3 FFmpeg extension is present and which
            // formats it can decode.
            val ffmpegAvailable = FfmpegLibrary.isAvailable()
            val result = Arguments.createMap().apply {
                putBoolean("ffmpegAvailable", ffmpegAvailable)
                // The && means supportsFormat is only called once the library is known to be
                // available; otherwise each format reports false.
                putBoolean("truehd", ffmpegAvailable && FfmpegLibrary.supportsFormat(MimeTypes.AUDIO_TRUEHD))
                putBoolean("dts", ffmpegAvailable && FfmpegLibrary.supportsFormat(MimeTypes.AUDIO_DTS))
                putBoolean("dtshd", ffmpegAvailable && FfmpegLibrary.supportsFormat(MimeTypes.AUDIO_DTS_HD))
            }
            promise.resolve(result)
        } catch (t: Throwable) {
            // Failures from the FFmpeg probe reach JS under this code instead of crashing the
            // bridge call.
            promise.reject("AUDIO_CAPS_ERROR", t.message, t)
        }
    }
}
