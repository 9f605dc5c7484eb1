/*
 * Registers the seek-preview view with React Native, creating a new view for each instance and
 * passing the JS positionMs prop to it as whole milliseconds.
 */
package com.melronor.android.player.preview

import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

/**
 * View manager for the seek-preview thumbnail. `positionMs` arrives from JS as a `Double`.
 */
class MelroNorSeekPreviewViewManager : SimpleViewManager<MelroNorSeekPreviewView>() {
    override fun getName(): String = NAME

    override fun createViewInstance(context: ThemedReactContext): MelroNorSeekPreviewView =
        MelroNorSeekPreviewView(context)

    @ReactProp(name = "positionMs", defaultDouble = 0.0)
    fun setPositionMs(view: MelroNorSeekPreviewView, value: Double) {
        // toLong truncates, so 1500.9 becomes 1500, and the view looks up a new frame only when
        // that value changes.
        view.positionMs = value.toLong()
    }

    companion object {
        const val NAME = "MelroNorSeekPreview"
    }
}
