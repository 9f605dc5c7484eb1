/*
 * Bridges the React Native component MelroNorExoPlayerView to its native view. The framework
 * creates one view per mounted component and sends each changed JS prop through a @ReactProp
 * setter that forwards it unchanged to the view method of the same name. The seek and seekToLive
 * commands reach the view by numeric id or by name. Events the view dispatches under top-prefixed
 * names reach JS through the registration table, so topLoad arrives as the onLoad prop.
 */
package com.melronor.android.player

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

/**
 * SimpleViewManager<MelroNorExoPlayerView> for the MelroNorExoPlayerView native
 * component. Handles prop application (source, paused, rate, resizeMode,
 * nightMode, stereoDownmix, buffer tunables, track selection, Dolby Vision
 * mode), the imperative `seek` and `seekToLive` commands, and the
 * direct-event constants MelroNorExoPlayerView emits.
 */
internal class MelroNorExoPlayerViewManager : SimpleViewManager<MelroNorExoPlayerView>() {

    /**
     * JS code must use this same name to look up the native component, so renaming REACT_CLASS
     * without changing the JS side breaks mounting.
     */
    override fun getName(): String = REACT_CLASS

    override fun createViewInstance(reactContext: ThemedReactContext): MelroNorExoPlayerView =
        MelroNorExoPlayerView(reactContext)

    /**
     * The view's release() runs first, then SimpleViewManager's own drop handling; this is the
     * only place the manager releases a view.
     */
    override fun onDropViewInstance(view: MelroNorExoPlayerView) {
        view.release()
        super.onDropViewInstance(view)
    }

    // -- Props --

    @ReactProp(name = "source")
    fun setSource(view: MelroNorExoPlayerView, source: ReadableMap?) {
        // Object props without a default arrive as null when JS clears them, so setSource,
        // setBufferConfig and both track selectors must accept null.
        view.setSource(source)
    }

    /**
     * When JS omits or clears paused, React Native calls this with the default false instead of
     * keeping the last value.
     */
    @ReactProp(defaultBoolean = false, name = "paused")
    fun setPaused(view: MelroNorExoPlayerView, paused: Boolean) {
        view.setPaused(paused)
    }

    /**
     * A cleared rate falls back to 1.0f, and the value is passed on unchecked, so zero or negative
     * rates are the view's to handle.
     */
    @ReactProp(defaultFloat = 1.0f, name = "rate")
    fun setRate(view: MelroNorExoPlayerView, rate: Float) {
        view.setRate(rate)
    }

    @ReactProp(defaultBoolean = false, name = "nightMode")
    fun setNightMode(view: MelroNorExoPlayerView, on: Boolean) {
        view.setNightMode(on)
    }

    @ReactProp(defaultBoolean = false, name = "stereoDownmix")
    fun setStereoDownmix(view: MelroNorExoPlayerView, on: Boolean) {
        view.setStereoDownmix(on)
    }

    @ReactProp(name = "bufferConfig")
    fun setBufferConfig(view: MelroNorExoPlayerView, cfg: ReadableMap?) {
        view.setBufferConfig(cfg)
    }

    @ReactProp(name = "resizeMode")
    fun setResizeMode(view: MelroNorExoPlayerView, resizeMode: String?) {
        view.setResizeMode(resizeMode)
    }

    @ReactProp(defaultDouble = 0.0, name = "subtitleDelayMs")
    fun setSubtitleDelayMs(view: MelroNorExoPlayerView, delayMs: Double) {
        view.setSubtitleDelayMs(delayMs)
    }

    @ReactProp(name = "selectedAudioTrack")
    fun setSelectedAudioTrack(view: MelroNorExoPlayerView, selection: ReadableMap?) {
        view.setSelectedAudioTrack(selection)
    }

    @ReactProp(name = "selectedTextTrack")
    fun setSelectedTextTrack(view: MelroNorExoPlayerView, selection: ReadableMap?) {
        view.setSelectedTextTrack(selection)
    }

    /**
     * Only this manager declares dolbyVisionMode; the mpv manager has no setter for it.
     */
    @ReactProp(name = "dolbyVisionMode")
    fun setDolbyVisionMode(view: MelroNorExoPlayerView, mode: String?) {
        view.setDolbyVisionMode(mode)
    }

    // -- Imperative commands --

    override fun getCommandsMap(): Map<String, Int> =
        MapBuilder.of(COMMAND_SEEK, COMMAND_SEEK_ID, COMMAND_SEEK_TO_LIVE, COMMAND_SEEK_TO_LIVE_ID)

    /**
     * Ids come from getCommandsMap, which pairs "seek" with 1 and "seekToLive" with 2. For args
     * [12.5] the player seeks to 12.5 seconds, and a null array seeks to 0.0. Ids with no branch
     * are ignored.
     */
    override fun receiveCommand(root: MelroNorExoPlayerView, commandId: Int, args: ReadableArray?) {
        when (commandId) {
            COMMAND_SEEK_ID -> root.seekToSeconds(if (args != null) args.getDouble(0) else 0.0)
            COMMAND_SEEK_TO_LIVE_ID -> root.seekToLive()
        }
    }

    /**
     * This overload handles commands dispatched by name, and it must cover the same commands as
     * the numeric one so that both dispatch styles behave alike.
     */
    override fun receiveCommand(root: MelroNorExoPlayerView, commandId: String, args: ReadableArray?) {
        when (commandId) {
            COMMAND_SEEK -> root.seekToSeconds(if (args != null) args.getDouble(0) else 0.0)
            COMMAND_SEEK_TO_LIVE -> root.seekToLive()
        }
    }

    // -- Direct event registration names (top-level event name -> JS prop) --

    override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> =
        MapBuilder.builder<String, Any>()
            .put("topLoad", MapBuilder.of("registrationName", "onLoad"))
            .put("topProgress", MapBuilder.of("registrationName", "onProgress"))
            .put("topBuffer", MapBuilder.of("registrationName", "onBuffer"))
            .put("topError", MapBuilder.of("registrationName", "onError"))
            .put("topAudioTracks", MapBuilder.of("registrationName", "onAudioTracks"))
            .put("topTextTracks", MapBuilder.of("registrationName", "onTextTracks"))
            .put("topBandwidthUpdate", MapBuilder.of("registrationName", "onBandwidthUpdate"))
            .put("topDecoderInit", MapBuilder.of("registrationName", "onDecoderInit"))
            .put("topSeek", MapBuilder.of("registrationName", "onSeek"))
            .put("topTimedText", MapBuilder.of("registrationName", "onTimedText"))
            .put("topSubtitleCueTimes", MapBuilder.of("registrationName", "onSubtitleCueTimes"))
            .put("topPlayerLog", MapBuilder.of("registrationName", "onPlayerLog"))
            .put("topAudioOutput", MapBuilder.of("registrationName", "onAudioOutput"))
            .put("topChapters", MapBuilder.of("registrationName", "onChapters"))
            .build()
            .toMutableMap()

    /**
     * getCommandsMap and both receiveCommand overloads read these constants, so the ids stay in
     * step; the mpv manager uses the same names and ids.
     */
    companion object {
        const val REACT_CLASS = "MelroNorExoPlayerView"
        private const val COMMAND_SEEK = "seek"
        private const val COMMAND_SEEK_ID = 1
        private const val COMMAND_SEEK_TO_LIVE = "seekToLive"
        private const val COMMAND_SEEK_TO_LIVE_ID = 2
    }
}
