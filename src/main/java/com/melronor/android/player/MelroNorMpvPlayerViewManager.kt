/*
 * Bridges the React Native component MelroNorMpvPlayerView to its native view in the same way as
 * the Exo manager: one view per mounted component, one @ReactProp setter per prop forwarding
 * straight to the view, and seek and seekToLive commands routed by id or by name. It adds an
 * audioPassthrough prop and an optional second seek argument that requests an exact seek, and it
 * has no Dolby Vision prop. Its event table omits topDecoderInit and topSubtitleCueTimes, so
 * onDecoderInit and onSubtitleCueTimes are not registered for this component.
 */
package com.melronor.android.player

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

/**
 * SimpleViewManager<MelroNorMpvPlayerView> for the MelroNorMpvPlayerView native
 * component. Handles prop application (source, paused, rate, resizeMode,
 * nightMode, stereoDownmix, audioPassthrough, buffer tunables, track
 * selection), the imperative `seek` and `seekToLive` commands, and the
 * direct-event constants MelroNorMpvPlayerView emits.
 */
class MelroNorMpvPlayerViewManager : SimpleViewManager<MelroNorMpvPlayerView>() {

    override fun getName(): String = REACT_CLASS

    override fun createViewInstance(reactContext: ThemedReactContext): MelroNorMpvPlayerView =
        MelroNorMpvPlayerView(reactContext)

    /**
     * release() runs before the base-class drop handling, and this is the only place the manager
     * releases a view.
     */
    override fun onDropViewInstance(view: MelroNorMpvPlayerView) {
        view.release()
        super.onDropViewInstance(view)
    }

    // Props

    @ReactProp(name = "source")
    fun setSource(view: MelroNorMpvPlayerView, source: ReadableMap?) {
        // When JS clears an object prop such as source, bufferConfig or a track selection, it
        // arrives as null, and the view receives that null.
        view.setSource(source)
    }

    /**
     * When JS clears paused, the view receives the default false, not the last value it had.
     */
    @ReactProp(defaultBoolean = false, name = "paused")
    fun setPaused(view: MelroNorMpvPlayerView, paused: Boolean) {
        view.setPaused(paused)
    }

    @ReactProp(defaultFloat = 1.0f, name = "rate")
    fun setRate(view: MelroNorMpvPlayerView, rate: Float) {
        view.setRate(rate)
    }

    @ReactProp(defaultBoolean = false, name = "nightMode")
    fun setNightMode(view: MelroNorMpvPlayerView, on: Boolean) {
        view.setNightMode(on)
    }

    @ReactProp(defaultBoolean = false, name = "stereoDownmix")
    fun setStereoDownmix(view: MelroNorMpvPlayerView, on: Boolean) {
        view.setStereoDownmix(on)
    }

    /**
     * A cleared or omitted audioPassthrough is passed to the view as false.
     */
    @ReactProp(defaultBoolean = false, name = "audioPassthrough")
    fun setAudioPassthrough(view: MelroNorMpvPlayerView, enable: Boolean) {
        view.setAudioPassthrough(enable)
    }

    @ReactProp(name = "bufferConfig")
    fun setBufferConfig(view: MelroNorMpvPlayerView, cfg: ReadableMap?) {
        view.setBufferConfig(cfg)
    }

    @ReactProp(name = "resizeMode")
    fun setResizeMode(view: MelroNorMpvPlayerView, resizeMode: String?) {
        view.setResizeMode(resizeMode)
    }

    /**
     * A cleared delay becomes 0.0 ms, and fractional or negative values reach the view unchanged.
     */
    @ReactProp(defaultDouble = 0.0, name = "subtitleDelayMs")
    fun setSubtitleDelayMs(view: MelroNorMpvPlayerView, delayMs: Double) {
        view.setSubtitleDelayMs(delayMs)
    }

    @ReactProp(name = "selectedAudioTrack")
    fun setSelectedAudioTrack(view: MelroNorMpvPlayerView, selection: ReadableMap?) {
        view.setSelectedAudioTrack(selection)
    }

    @ReactProp(name = "selectedTextTrack")
    fun setSelectedTextTrack(view: MelroNorMpvPlayerView, selection: ReadableMap?) {
        view.setSelectedTextTrack(selection)
    }

    // Imperative commands

    override fun getCommandsMap(): Map<String, Int> =
        MapBuilder.of(COMMAND_SEEK, COMMAND_SEEK_ID, COMMAND_SEEK_TO_LIVE, COMMAND_SEEK_TO_LIVE_ID)

    override fun receiveCommand(root: MelroNorMpvPlayerView, commandId: Int, args: ReadableArray?) {
        when (commandId) {
            // args[0] gives the target in seconds and seekExactArg reads the exact flag: [30.0]
            // gives an inexact seek, [30.0, true] an exact one, and [30.0, null] an inexact one. A
            // null array seeks inexactly to 0.0.
            COMMAND_SEEK_ID -> root.seekToSeconds(if (args != null) args.getDouble(0) else 0.0, seekExactArg(args))
            COMMAND_SEEK_TO_LIVE_ID -> root.seekToLive()
        }
    }

    /**
     * This overload handles commands dispatched by name and mirrors the numeric one, including the
     * exact-seek flag, so both dispatch styles behave alike.
     */
    override fun receiveCommand(root: MelroNorMpvPlayerView, commandId: String, args: ReadableArray?) {
        when (commandId) {
            COMMAND_SEEK -> root.seekToSeconds(if (args != null) args.getDouble(0) else 0.0, seekExactArg(args))
            COMMAND_SEEK_TO_LIVE -> root.seekToLive()
        }
    }

    // args[1], when present and non-null, requests an exact seek.
    private fun seekExactArg(args: ReadableArray?): Boolean =
        args != null && args.size() > 1 && !args.isNull(1) && args.getBoolean(1)

    // Direct event registration names (top-level event name -> JS prop)

    override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> =
        MapBuilder.builder<String, Any>()
            .put("topLoad", MapBuilder.of("registrationName", "onLoad"))
            .put("topProgress", MapBuilder.of("registrationName", "onProgress"))
            .put("topBuffer", MapBuilder.of("registrationName", "onBuffer"))
            .put("topError", MapBuilder.of("registrationName", "onError"))
            .put("topAudioTracks", MapBuilder.of("registrationName", "onAudioTracks"))
            .put("topTextTracks", MapBuilder.of("registrationName", "onTextTracks"))
            .put("topBandwidthUpdate", MapBuilder.of("registrationName", "onBandwidthUpdate"))
            .put("topSeek", MapBuilder.of("registrationName", "onSeek"))
            .put("topTimedText", MapBuilder.of("registrationName", "onTimedText"))
            .put("topPlayerLog", MapBuilder.of("registrationName", "onPlayerLog"))
            .put("topAudioOutput", MapBuilder.of("registrationName", "onAudioOutput"))
            .put("topChapters", MapBuilder.of("registrationName", "onChapters"))
            .build()
            .toMutableMap()

    /**
     * getCommandsMap and both receiveCommand overloads share these ids, which match the Exo
     * manager's.
     */
    companion object {
        const val REACT_CLASS = "MelroNorMpvPlayerView"
        private const val COMMAND_SEEK = "seek"
        private const val COMMAND_SEEK_ID = 1
        private const val COMMAND_SEEK_TO_LIVE = "seekToLive"
        private const val COMMAND_SEEK_TO_LIVE_ID = 2
    }
}
